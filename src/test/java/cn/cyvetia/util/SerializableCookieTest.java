/*
 * Round-trips okhttp Cookie objects through Java serialization by way of SerializableCookie. Each
 * cookie must come back equal, with its hostOnly, httpOnly and secure flags intact. Both a
 * host-only cookie and a domain cookie are checked.
 */
package cn.cyvetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import okhttp3.Cookie;
import org.junit.Test;

/** The session cookie is stored serialized and must come back whole after a restart. */
public class SerializableCookieTest {

    /**
     * Serializes the wrapper to bytes and reads it back, returning the unwrapped cookie; the
     * output stream is closed by try-with-resources before toByteArray, so all written data is
     * flushed.
     */
    private static Cookie roundTrip(Cookie cookie) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new SerializableCookie(cookie));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return ((SerializableCookie) in.readObject()).getCookie();
        }
    }

    @Test
    public void hostOnlyAndDomainCookiesComeBackWithTheirFlags() throws Exception {
        // The expiry is an hour ahead so both cookies are still valid, persistent cookies when
        // built.
        long expires = System.currentTimeMillis() + 3_600_000L;
        Cookie session = new Cookie.Builder().name("api_funfitness").value("s1").expiresAt(expires)
                .hostOnlyDomain("127.0.0.1").path("/api").httpOnly().build();
        Cookie back = roundTrip(session);
        // Cookie equality in okhttp covers name, value, expiry, domain, path and the flags, so
        // this alone checks most fields.
        assertEquals(session, back);
        assertTrue(back.hostOnly());
        assertTrue(back.httpOnly());
        assertFalse(back.secure());

        // domain() rather than hostOnlyDomain() makes a cookie that is not host-only, which the
        // flag check below relies on.
        Cookie shared = new Cookie.Builder().name("k").value("v").expiresAt(expires).domain("example.org").path("/").secure().build();
        Cookie sharedBack = roundTrip(shared);
        assertEquals(shared, sharedBack);
        assertFalse(sharedBack.hostOnly());
    }
}
