package com.obtenor.online.apps.inc.vobeapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import stubserver.StubServer;

/**
 * The application Robolectric runs in tests (it picks Test + the manifest's application class): the device
 * grants the manifest's permissions, has its address book (AddressBook), has no advertising-id service (the Facebook SDK binds to it), and the
 * stand-in backend runs in-process on the address of server.properties.
 */
public class TestBubblesApp extends BubblesApp {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        startServer(this);
        super.onCreate();
    }

    /** -Dstub.port=N moves the backend and the app to another port (for test runs side by side). */
    @Override
    public String getServerAddress() {
        String port = System.getProperty("stub.port");
        return port == null ? super.getServerAddress() : "http://127.0.0.1:" + port;
    }

    static StubServer startServer(android.content.Context context) {
        try (InputStream in = context.getAssets().open("server.properties")) {
            Properties properties = new Properties();
            properties.load(in);
            String port = System.getProperty("stub.port");
            return StubServer.startOnce(port != null ? Integer.parseInt(port) : new URL(properties.getProperty("address")).getPort());
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the stand-in backend", e);
        }
    }
}
