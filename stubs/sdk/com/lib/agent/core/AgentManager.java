// Stand-in for com.lib.agent.core.AgentManager (an unidentified library no registry serves): MainApplication
// installs and starts it with its AgentContext; it does nothing more.
package com.lib.agent.core;

import android.app.Application;

public class AgentManager {

    public static AgentManager install(Application application, Object agentContext) {
        return new AgentManager();
    }

    public void start() {
    }
}
