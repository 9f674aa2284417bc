/*
 * Stand-in for the device's equalizer (the audio effect a phone's audio framework provides), for running the app
 * under Robolectric, whose own equalizer has no presets and answers band levels that don't fit. Registered for every
 * Robolectric run in robolectric.properties (shadows=).
 */
package com.fenbezo.musicplayer;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/** The device's equalizer: 5 bands of -1500..1500 mB and the presets Normal, Rock, Jazz. */
@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {
    @RealObject Equalizer eq;
    static final String[] PRESETS = {"Normal", "Rock", "Jazz"};

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
        key.order(ByteOrder.nativeOrder());
        ByteBuffer v = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
        switch (key.getInt(0)) {
            case 1: v.putShort((short) -1500).putShort((short) 1500); break;
            case 2: case 6: v.putShort((short) 0); break;
            case 7: v.putShort((short) PRESETS.length); break;
            case 8: v.put(PRESETS[key.getInt(4)].getBytes()).put((byte) 0); break;
            case 9:
                v.putShort(eq.getCurrentPreset()).putShort((short) 5);
                for (short b = 0; b < 5; b++) v.putShort(eq.getBandLevel(b));
                break;
            default: return super.getDefaultParameter(key);
        }
        v.flip();
        return Optional.of(v);
    }

    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        if (ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0) != 9) {
            return super.native_setParameter(psize, param, vsize, value);
        }
        ByteBuffer v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
        super.native_setParameter(4, new byte[]{6, 0, 0, 0}, 2, new byte[]{value[0], value[1]});
        for (short b = 0; b < 5; b++) eq.setBandLevel(b, v.getShort(4 + 2 * b));
        return 0;
    }
}
