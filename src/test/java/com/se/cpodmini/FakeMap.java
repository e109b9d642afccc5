package com.se.cpodmini;

import android.Manifest;
import android.content.pm.PackageManager;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A GoogleMap without Google Play services, which never give one here. A test hands it to a
 * screen's onMapReady as the map would, then taps and pans it; it keeps the options of what the
 * screen drew and the listeners the screen set, and moves its camera as the screen asks.
 */
final class FakeMap {

    /**
     * The GoogleMap the screen gets, backed by a proxy delegate that answers every map call.
     */
    final GoogleMap map;
    /**
     * The starting camera, zoom 15, until the screen moves it or the test pans.
     */
    CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(59.329432, 18.068542), 15f);
    /** CircleOptions, MarkerOptions, PolygonOptions, PolylineOptions, in the order drawn. */
    final List<Object> drawn = new ArrayList<>();
    /**
     * Keyed by setter name, such as "setOnMapClickListener". A later set replaces the earlier
     * listener.
     */
    private final Map<String, Object> listeners = new HashMap<>();

    FakeMap() {
        // The map's helpers build camera updates and icons through factories Play services set up.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (p, m, args) -> ObjectWrapper.wrap(
                m.getName().equals("newLatLngZoom") ? CameraPosition.fromLatLngZoom((LatLng) args[0], (Float) args[1]) : m.getName())));
        // Icons are inert objects, enough for MarkerOptions to hold them.
        BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zze.class, (p, m, args) -> inert(m.getReturnType())));
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, (p, m, args) -> {
            String name = m.getName();
            if (name.equals("getCameraPosition")) {
                return camera;
            }
            if (name.equals("setMyLocationEnabled") && !allowed(Manifest.permission.ACCESS_FINE_LOCATION)
                    && !allowed(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // As the map of Play services: the my-location layer needs a location permission.
                throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
            // Only the first argument, the listener itself, is kept.
            if (name.startsWith("set") && name.endsWith("Listener")) {
                listeners.put(name, args[0]);
            } else if (name.startsWith("add")) {
                // Every add… call records its options. Only markers get a handle that answers
                // anything.
                drawn.add(args[0]);
                if (args[0] instanceof MarkerOptions) {
                    // A marker knows where it stands.
                    LatLng position = ((MarkerOptions) args[0]).getPosition();
                    // The marker handle answers getPosition. Every other call gets an inert value.
                    return proxy(m.getReturnType(), (marker, call, values) ->
                            call.getName().equals("getPosition") ? position : inert(call.getReturnType()));
                }
            } else if (name.equals("clear")) {
                // Clearing forgets what was drawn but keeps the listeners.
                drawn.clear();
            } else if (name.equals("moveCamera") || name.equals("animateCamera")) {
                Object update = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                // Only newLatLngZoom wraps a CameraPosition. Other updates wrap their method's
                // name and leave the camera where it is.
                if (update instanceof CameraPosition) {
                    camera = (CameraPosition) update;
                    fire("setOnCameraIdleListener", "onCameraIdle");
                }
            }
            return inert(m.getReturnType());
        }));
    }

    private static boolean allowed(String permission) {
        return RuntimeEnvironment.getApplication().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The user taps the map. */
    void tap(LatLng point) {
        fire("setOnMapClickListener", "onMapClick", point);
    }

    /** The user pans the map so that its centre (under a fixed pin) is the point. */
    void pan(LatLng point) {
        // Panning keeps the current zoom.
        camera = CameraPosition.fromLatLngZoom(point, camera.zoom);
        fire("setOnCameraIdleListener", "onCameraIdle");
    }

    @SuppressWarnings("unchecked")
    <T> List<T> drawn(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object options : drawn) {
            if (type.isInstance(options)) {
                found.add((T) options);
            }
        }
        return found;
    }

    /**
     * Does nothing when no listener was set. The first public method named callback is called, so
     * args must fit its parameters.
     */
    private void fire(String setter, String callback, Object... args) {
        Object listener = listeners.get(setter);
        if (listener == null) {
            return;
        }
        try {
            for (Method method : listener.getClass().getMethods()) {
                if (method.getName().equals(callback)) {
                    // Needed when the listener is an anonymous or private class. Without it,
                    // invoking even a public method throws IllegalAccessException.
                    method.setAccessible(true);
                    method.invoke(listener, args);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures fail the test rather than pass unnoticed.
            throw new AssertionError(e);
        }
    }

    /** Shapes, markers and wrappers the map hands back: they take every call and hold nothing. */
    private static Object inert(Class<?> type) {
        // Interfaces get proxies that answer recursively. Primitives get zero or false, and other
        // classes get null.
        if (type.isInterface()) {
            return proxy(type, (p, m, args) -> m.getDeclaringClass() == Object.class ? objectMethod(p, m, args) : inert(m.getReturnType()));
        }
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == long.class) return 0L;
        return null;
    }

    private static Object objectMethod(Object proxy, Method m, Object[] args) {
        switch (m.getName()) {
            // Identity equality and hash, so proxies work as map keys and in lists.
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            default: return "inert";
        }
    }

    /**
     * Object methods never reach the handler.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(FakeMap.class.getClassLoader(), new Class<?>[]{type}, (p, m, args) ->
                m.getDeclaringClass() == Object.class ? objectMethod(p, m, args) : handler.invoke(p, m, args)));
    }
}
