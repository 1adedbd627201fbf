/*
 * Wraps an OkHttp cookie so Java serialization can store it. writeObject writes nine fields in a
 * fixed order; readObject reads them back in the same order and rebuilds a cookie into
 * decodedCookie. getCookie prefers the rebuilt cookie, because after deserialization the transient
 * original is null.
 */
package cn.cyvetia.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableCookie implements Serializable {

	/**
	 * Transient, so default serialization skips it; a deserialized instance holds null here and
	 * relies on decodedCookie.
	 */
	private final transient okhttp3.Cookie cookie;

	public SerializableCookie(okhttp3.Cookie cookie) {
		this.cookie = cookie;
	}

	private transient okhttp3.Cookie decodedCookie;

	public okhttp3.Cookie getCookie() {
		okhttp3.Cookie bestCookie = cookie;
		if (decodedCookie != null) {
			bestCookie = decodedCookie;
		}
		return bestCookie;
	}

	/**
	 * Field order must match readObject exactly; reordering either method makes stored cookies
	 * unreadable.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(cookie.name());
		out.writeObject(cookie.value());
		out.writeLong(cookie.expiresAt());
		out.writeObject(cookie.domain());
		out.writeObject(cookie.path());
		out.writeBoolean(cookie.secure());
		out.writeBoolean(cookie.httpOnly());
		out.writeBoolean(cookie.hostOnly());
		out.writeBoolean(cookie.persistent());
	}

	private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
		String name = (String) in.readObject();
		String value = (String) in.readObject();
		long expiresAt = in.readLong();
		String domain = (String) in.readObject();
		String path = (String) in.readObject();
		boolean secure = in.readBoolean();
		boolean httpOnly = in.readBoolean();
		boolean hostOnly = in.readBoolean();
		boolean persistent = in.readBoolean();

		okhttp3.Cookie.Builder builder = new okhttp3.Cookie.Builder()
				.name(name)
				.value(value);
		// Expiry is applied only to persistent cookies, so a non-persistent one is rebuilt without
		// its stored expiry time.
		if (persistent) {
			builder = builder.expiresAt(expiresAt);
		}

		// hostOnly selects hostOnlyDomain for the domain, otherwise domain.
		builder = hostOnly ? builder.hostOnlyDomain(domain) : builder.domain(domain);
		// Secure and httpOnly are applied only when set, since the builder has no way to turn them
		// off.
		builder = builder.path(path);
		builder = secure ? builder.secure() : builder;
		builder = httpOnly ? builder.httpOnly() : builder;
		decodedCookie = builder.build();
	}
}
