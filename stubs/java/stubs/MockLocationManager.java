package stubs;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Android's location service, as far as mock locations go: a Robolectric shadow of
 * LocationManager that keeps the test providers, whose locations other apps then get as the
 * providers' last known locations. Mock locations are allowed unless a run refuses them.
 */
@Implements(LocationManager.class)
public class MockLocationManager extends ShadowLocationManager {
    public static boolean allowed = true;
    public static final Set<String> testProviders = new HashSet<String>();

    @Implementation
    protected void addTestProvider(String provider, android.location.provider.ProviderProperties properties, Set<String> extraAttributionTags) {
        if (!allowed)
            throw new SecurityException("mock locations are not allowed");
        testProviders.add(provider);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        setLastKnownLocation(provider, location);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        testProviders.remove(provider);
        setLastKnownLocation(provider, null);
    }

    public static void reset() {
        ShadowLocationManager.reset();
        allowed = true;
        testProviders.clear();
    }
}
