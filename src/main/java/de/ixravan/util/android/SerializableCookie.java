/*
 * Wraps an HttpClient Cookie so it can go through Java serialization. The cookie field is
 * transient, so writeObject writes its attributes one by one in a fixed order, and readObject
 * reads them back in the same order into a new cookie.
 */
package de.ixravan.util.android;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class SerializableCookie implements Serializable {
    private transient Cookie cookie;

    public SerializableCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    public Cookie getCookie() {
        return cookie;
    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getDomain());
        out.writeObject(cookie.getPath());
        out.writeInt(cookie.getVersion());
        out.writeObject(cookie.getExpiryDate());
        out.writeBoolean(cookie.isSecure());
        // Attributes not written here are lost. Reads must follow this exact order, or the casts
        // fail or the values shift.
        out.writeObject(cookie.getComment());
    }

    private void readObject(java.io.ObjectInputStream in) throws ClassNotFoundException, IOException{
        in.defaultReadObject();
        String cookieName = (String) in.readObject();
        String cookieValue = (String) in.readObject();
        // The restored cookie is always a BasicClientCookie, whatever Cookie class was written.
        BasicClientCookie newCookie = new BasicClientCookie(cookieName, cookieValue);
        newCookie.setDomain((String) in.readObject());
        newCookie.setPath((String) in.readObject());
        newCookie.setVersion(in.readInt());
        newCookie.setExpiryDate((Date) in.readObject());
        newCookie.setSecure(in.readBoolean());
        newCookie.setComment((String) in.readObject());
        cookie = newCookie;
    }
}
