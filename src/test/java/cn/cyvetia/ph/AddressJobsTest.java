/*
 * A Robolectric shadow replaces the device's Geocoder, so every lookup yields one fixed place.
 * fixAt grants location permissions and sets a last-known network fix, and pickThePlace taps that
 * place on AddressActivity and goes back. The test chains these from the profile screen and then
 * checks both the shown address and the address saved in the server's store. fixAt and
 * pickThePlace are public static, so other tests can set up and pick a location the same way.
 */
package cn.cyvetia.ph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import cn.cyvetia.ph.users.MeJobsTest;
import cn.cyvetia.ph.users.UserInfoActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import standin.host.AppHost;
import standin.server.Main;
import standin.server.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AddressJobsTest.Places.class)
public class AddressJobsTest {

    /** The device's geocoder: one place, on a named street, at every point. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Reports a geocoder as available, so the app goes on to look places up.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Whatever maxResults is, the list always holds this one place, placed at the point
            // asked for.
            Address place = new Address(Locale.CHINA);
            place.setAdminArea("浙江省");
            place.setLocality("杭州市");
            place.setFeatureName("West Lake Park");
            place.setThoroughfare("Lake Road");
            place.setAddressLine(0, "1 Lake Road");
            place.setLatitude(latitude);
            place.setLongitude(longitude);
            List<Address> places = new ArrayList<>();
            places.add(place);
            return places;
        }
    }

    /** The device's location: a fix at the point, which the app may read. */
    public static void fixAt(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted so a check for either fine or coarse location passes.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Enables the network provider and sets the fix as its last known location, stamped with
        // the current time.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    /** On the address screen, picks the place the geocoder found at the fix and goes back. */
    public static void pickThePlace() throws Exception {
        // Waits until AddressActivity lists the geocoder's feature name.
        assertTrue(AppHost.until(() -> AppHost.top() instanceof AddressActivity
                && AppHost.visibleTexts().contains("West Lake Park"), 10000));
        ListView places = (ListView) AppHost.top().findViewById(R.id.address_activity_list);
        // Only the list's laid-out children are scanned, and every row whose texts include the
        // place is tapped.
        for (int i = 0; i < places.getChildCount(); i++) {
            if (AppHost.visibleTexts(places.getChildAt(i), new ArrayList<String>()).contains("West Lake Park")) {
                AppHost.tap(places.getChildAt(i));
            }
        }
        AppHost.top().onBackPressed();
    }

    /** The profile's address is picked from the places at the location stand-in's fix and saved. */
    @Test
    public void addressIsPickedFromThePlacesAtTheFix() throws Exception {
        Main server = Main.start();
        // Any point would do, since the shadow geocoder returns the same place everywhere.
        fixAt(30.25, 120.15);
        MainActivity main = MeJobsTest.startOnMeTab(server, "13900001431");

        AppHost.tap(main.findViewById(R.id.mine_fragment_header_layout_has_login));
        assertTrue(AppHost.until(() -> AppHost.top() instanceof UserInfoActivity
                && AppHost.top().findViewById(R.id.user_info_activity_scroll_content).isShown(), 15000));
        AppHost.tap(AppHost.top().findViewById(R.id.user_info_relative_address));
        pickThePlace();

        // The profile shows the address ending in the feature name once the picked place is saved.
        assertTrue(AppHost.until(() -> AppHost.top() instanceof UserInfoActivity
                && MeJobsTest.text(R.id.user_info_text_address).getText().toString().endsWith("West Lake Park"), 15000));
        // The saved address joins the admin area, locality and feature name with '@'.
        assertEquals("浙江省@杭州市@West Lake Park",
                Store.s(server.store.first("users", "_phone", "13900001431"), "address"));
    }
}
