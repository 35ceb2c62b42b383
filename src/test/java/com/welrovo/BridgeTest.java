/*
 * Robolectric checks of two bridge methods in com.welrovo: the package name that AppInfoGetter
 * reports, and the public key that BootIniReader returns.
 */
package com.welrovo;

import static org.junit.Assert.assertEquals;

import android.app.NativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * A NativeActivity that is built but never created is enough as the Context each call takes.
     */
    private final NativeActivity act = Robolectric.buildActivity(NativeActivity.class).get();

    @Test
    public void packageNameIsTheManifests() {
        assertEquals("com.welrovo.artemis", AppInfoGetter.getPackageName(act, ""));
    }

    @Test
    public void publicKeyIsReadFromBootIni() {
        assertEquals("UGxhY2Vob2xkZXJLZXk=", BootIniReader.getPublicKey(act, ""));
    }
}
