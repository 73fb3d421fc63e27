package com.garderia.invitekaro.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.service.CardService;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** J13-J17: favourites, the cart and purchased cards through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CartFlowTest {

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FirebaseAuth.getInstance().signInLocalUser("Kavya", "kavya@example.com");
        // binding CardService hands the screens the running service's binder, as on a device
        service = Robolectric.buildService(CardService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), CardService.class),
                service.onBind(new Intent()));
    }

    private CardService service;

    @Test
    public void favouritesTabListsTheStandInsFavourites_deleteRemovesIt() throws Exception {
        String uid = FirebaseAuth.getInstance().g().u1();
        StubServer.put("users", new JSONObject().put(uid, new JSONObject().put("userId", uid).put("name", "Kavya")
                .put("email", "kavya@example.com")).toString());
        MainActivity2 a = Robolectric.buildActivity(MainActivity2.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity2.class).putExtra("launch_pos", 0)).setup().get();
        JSONObject fav = template("wed-hindu-1").put("userId", uid).put("mintFid", "fav-1").put("mintCart", false);
        StubServer.put("favorites", new JSONArray().put(fav).toString());

        ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(3);
        RecyclerView list = a.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        a.findViewById(R.id.delete).performClick();
        Intent update;
        do {
            update = shadowOf(a).getNextStartedService();
        } while (!update.getBooleanExtra("del", false));
        assertEquals(CardService.class.getName(), update.getComponent().getClassName());
        service.onStartCommand(update, 0, 1);
        await(() -> StubServer.state().optJSONArray("favorites").length() == 0);
    }

    private static JSONObject template(String mintUid) throws Exception {
        JSONArray templates = StubServer.state().getJSONArray("templates");
        for (int i = 0; i < templates.length(); i++) {
            if (mintUid.equals(templates.getJSONObject(i).getString("mintUid"))) return templates.getJSONObject(i);
        }
        throw new AssertionError(mintUid);
    }

    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
