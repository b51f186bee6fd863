/*
 * What Android does with a repeated bindService and Robolectric doesn't; a shadow named in
 * robolectric.properties. A connection that is already bound stays as it is: it hears
 * onServiceConnected once, until it is unbound, however often the app binds it again.
 */
package com.garvovex.mydolphin.host;

import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceBindings extends ShadowContextImpl {

    private static final Set<ServiceConnection> BOUND = ConcurrentHashMap.newKeySet();

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        return !BOUND.add(connection) || super.bindService(service, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        BOUND.remove(connection);
        super.unbindService(connection);
    }
}
