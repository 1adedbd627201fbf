package cn.cyvetia.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The cookie is transient and written field by field in writeObject, so storage does not depend on
 * the cookie type being Serializable.
 */
public class SerializableCookie implements Serializable {

	private final transient a.l cookie;

	public SerializableCookie(a.l cookie) {
		this.cookie = cookie;
	}

	private transient a.l decodedCookie;

	/**
	 * After deserialization the transient cookie field is null, so the rebuilt decodedCookie is
	 * returned. A freshly wrapped instance returns the wrapped cookie.
	 */
	public a.l getCookie() {
		a.l bestCookie = cookie;
		if (decodedCookie != null) {
			bestCookie = decodedCookie;
		}
		return bestCookie;
	}

	/**
	 * Field order and types must match readObject exactly. Changing either side makes previously
	 * stored hex unreadable.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(cookie.name());
		out.writeObject(cookie.value());
		out.writeLong(cookie.Bp());
		out.writeObject(cookie.Br());
		out.writeObject(cookie.Bs());
		out.writeBoolean(cookie.Bu());
		out.writeBoolean(cookie.Bt());
		out.writeBoolean(cookie.Bq());
		out.writeBoolean(cookie.Bo());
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

		a.l.a_2 builder = new a.l.a_2()
				.dw(name)
				.dx(value)
				.K(expiresAt);

		// hostOnly selects dz for the domain, otherwise dy.
		builder = hostOnly ? builder.dz(domain) : builder.dy(domain);
		builder = builder.dA(path);
		builder = secure ? builder.Bv() : builder;
		builder = httpOnly ? builder.Bw() : builder;
		decodedCookie = builder.Bx();
	}
}
