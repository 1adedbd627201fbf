package cn.cyvetia.util;

/**
 * The context MainApplication hands to the agent library (com.lib.agent.core.AgentManager.install).
 * The app calls nothing on it.
 */
public class AgentContext {
}
