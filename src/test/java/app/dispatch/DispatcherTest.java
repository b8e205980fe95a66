/*
 * Robolectric tests of Dispatcher, whose int constructor argument selects the behavior under test.
 * parseKey is checked against serialized key protos for each key type and for each way of
 * rejecting a key. createComponents must return exactly one component per kind, apply maps values
 * and round-trips cues through a Parcel, accept consumes resources or shuts an executor, and run
 * reports view focus. Every call uses a new Dispatcher, so no state carries over from one check to
 * the next.
 */
package app.dispatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;

import app.scoring.Component;
import bytes.ByteSequence;
import com.google.crypto.tink.proto.AesCtrHmacAeadKey;
import com.google.crypto.tink.proto.AesCtrKey;
import com.google.crypto.tink.proto.AesEaxKey;
import com.google.crypto.tink.proto.AesEaxParams;
import com.google.crypto.tink.proto.AesGcmKey;
import com.google.crypto.tink.proto.AesGcmSivKey;
import com.google.crypto.tink.proto.AesSivKey;
import com.google.crypto.tink.proto.ChaCha20Poly1305Key;
import com.google.crypto.tink.proto.HashType;
import com.google.crypto.tink.proto.HmacKey;
import com.google.crypto.tink.proto.HmacParams;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.proto.XChaCha20Poly1305Key;
import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.MessageLite;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import k1.TaskRunner;
import k3.HmacComponent;
import m4.KeyAccess;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import r4.KeyObject;
import s4.AesCtrHmacAeadParameters;
import s4.AesEaxParameters;
import s4.AesGcmParameters;
import s4.AesGcmSivParameters;
import s4.HmacHashType;
import s4.PrefixVariant;
import u1.KeysetMaterial;
import u1.KeysetSource;
import u1.ResourceHolder;
import v1.EventPayload;
import w2.AesCtrComponent;
import w2.EntryKey;
import w4.AesSivParameters;
import w4.AesSivVariant;
import x0.KeyValuePair;
import x0.NamedValue;
import x2.DefaultKeyManager;
import y4.SerializedKey;
import z0.MarkerSpan;
import z0.RubySpan;
import z0.SizeSpan;
import z0.SpannableCue;
import z0.UrlSpan;
import z2.ParamPair;
import z2.ProtoGlobals;

@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {

    /**
     * Fills the bytes 1 to n in order, so bytes(3) is 01 02 03. Key material is predictable, and
     * equal sizes always give equal content.
     */
    private static ByteString bytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i + 1);
        }
        return ByteString.copyFrom(bytes);
    }

    private static KeyObject parse(int kind, String type, MessageLite key, OutputPrefixType prefix, Integer id) throws GeneralSecurityException {
        // The type URL is the fixed prefix plus the key type's name. Passing a type that does not
        // match the proto is how the wrong-URL case is built.
        String typeUrl = "type.googleapis.com/google.crypto.tink." + type;
        // The id becomes the key's id requirement; the tests pass null for RAW keys.
        return new Dispatcher(kind).parseKey(new SerializedKey(typeUrl, key.toByteString(), prefix, id));
    }

    private static void assertKey(KeyObject key, Integer id, ByteString... parts) {
        // idRequirement must be the id given to parse, and null when none was given.
        assertEquals(id, key.idRequirement);
        assertEquals(parts.length, key.keyBytes.length);
        for (int i = 0; i < parts.length; i++) {
            // Compares each key part's bytes, through its delegate cast to ByteSequence, in order,
            // so parts that are swapped or missing fail.
            assertArrayEquals(parts[i].toByteArray(), ((ByteSequence) key.keyBytes[i].delegate).toByteArray());
        }
    }

    private static HmacKey hmacKey(int tagSize) {
        // SHA256 parameters with a 32-byte key of 1 to 32 and the given tag size; a tag size of 9
        // is what the short-tag rejection uses.
        return HmacKey.newBuilder().setKeyValue(bytes(32))
                .setParams(HmacParams.newBuilder().setHash(HashType.SHA256).setTagSize(tagSize)).build();
    }

    @Test
    public void parseKeyReadsEachKeyType() throws Exception {
        AesCtrHmacAeadKey ctrHmac = AesCtrHmacAeadKey.newBuilder()
                .setAesCtrKey(AesCtrKey.newBuilder().setKeyValue(bytes(16))).setHmacKey(hmacKey(16)).build();
        // Kind 8 with the TINK prefix and id 7 must produce the AES_CTR_HMAC_TINK variant.
        KeyObject key = parse(8, "AesCtrHmacAeadKey", ctrHmac, OutputPrefixType.TINK, 7);
        AesCtrHmacAeadParameters ctr = (AesCtrHmacAeadParameters) key.parameters;
        assertEquals(PrefixVariant.AES_CTR_HMAC_TINK, ctr.variant);
        // Checks the AES key size, HMAC key size and tag size together: 16, 32 and 16.
        assertEquals(Arrays.asList(16, 32, 16), Arrays.asList(ctr.aesKeySizeBytes, ctr.hmacKeySizeBytes, ctr.tagSizeBytes));
        assertEquals(HmacHashType.SHA256, ctr.hashType);
        // Two parts in order: the 16-byte AES key first, then the 32-byte HMAC key.
        assertKey(key, 7, bytes(16), bytes(32));

        // An EAX key with a 12-byte IV. RAW must map to the NO_PREFIX variant with no id.
        AesEaxKey eaxKey = AesEaxKey.newBuilder().setKeyValue(bytes(32)).setParams(AesEaxParams.newBuilder().setIvSize(12)).build();
        key = parse(9, "AesEaxKey", eaxKey, OutputPrefixType.RAW, null);
        AesEaxParameters eax = (AesEaxParameters) key.parameters;
        assertEquals(PrefixVariant.AES_EAX_NO_PREFIX, eax.variant);
        // The tag size is never set on the proto, yet the parameters must report 16.
        assertEquals(Arrays.asList(32, 12, 16), Arrays.asList(eax.keySizeBytes, eax.ivSizeBytes, eax.tagSizeBytes));
        assertKey(key, null, bytes(32));

        // A LEGACY prefix must map to the CRUNCHY variant. A 24-byte GCM key is accepted, with a
        // 12-byte IV and a 16-byte tag, neither of which is set on the proto.
        key = parse(10, "AesGcmKey", AesGcmKey.newBuilder().setKeyValue(bytes(24)).build(), OutputPrefixType.LEGACY, 8);
        AesGcmParameters gcm = (AesGcmParameters) key.parameters;
        assertEquals(PrefixVariant.AES_GCM_CRUNCHY, gcm.variant);
        assertEquals(Arrays.asList(24, 12, 16), Arrays.asList(gcm.keySizeBytes, gcm.ivSizeBytes, gcm.tagSizeBytes));
        assertKey(key, 8, bytes(24));

        // A CRUNCHY prefix maps to the CRUNCHY variant; only the key size is checked.
        key = parse(11, "AesGcmSivKey", AesGcmSivKey.newBuilder().setKeyValue(bytes(32)).build(), OutputPrefixType.CRUNCHY, 9);
        AesGcmSivParameters gcmSiv = (AesGcmSivParameters) key.parameters;
        assertEquals(PrefixVariant.AES_GCM_SIV_CRUNCHY, gcmSiv.variant);
        assertEquals(32, gcmSiv.keySizeBytes);
        assertKey(key, 9, bytes(32));

        key = parse(12, "ChaCha20Poly1305Key", ChaCha20Poly1305Key.newBuilder().setKeyValue(bytes(32)).build(), OutputPrefixType.TINK, 10);
        // For ChaCha20-Poly1305, the parameters are the PrefixVariant value itself rather than a
        // parameters object.
        assertEquals(PrefixVariant.CHACHA20_POLY1305_TINK, key.parameters);
        assertKey(key, 10, bytes(32));

        // XChaCha20-Poly1305 with RAW gives the NO_PREFIX variant as its parameters, and no id.
        key = parse(13, "XChaCha20Poly1305Key", XChaCha20Poly1305Key.newBuilder().setKeyValue(bytes(32)).build(), OutputPrefixType.RAW, null);
        assertEquals(PrefixVariant.XCHACHA20_POLY1305_NO_PREFIX, key.parameters);
        assertKey(key, null, bytes(32));

        // Kind 0 parses an AES-SIV key of 64 bytes; the variant is an AesSivVariant rather than a
        // PrefixVariant.
        key = parse(0, "AesSivKey", AesSivKey.newBuilder().setKeyValue(bytes(64)).build(), OutputPrefixType.TINK, 11);
        AesSivParameters siv = (AesSivParameters) key.parameters;
        assertEquals(AesSivVariant.TINK, siv.variant);
        assertEquals(64, siv.keySizeBytes);
        assertKey(key, 11, bytes(64));
    }

    private static void assertRejects(Class<? extends Exception> type, String message, ThrowingRunnable call) {
        // The exception type and the exact message must both match.
        assertEquals(message, assertThrows(type, call).getMessage());
    }

    @Test
    public void parseKeyRejectsBadKeys() {
        AesGcmKey gcm = AesGcmKey.newBuilder().setKeyValue(bytes(16)).build();
        // A type URL that does not match is rejected with IllegalArgumentException rather than
        // GeneralSecurityException.
        assertRejects(IllegalArgumentException.class, "Wrong type URL in call to AesGcmParameters.parseParameters",
                () -> parse(10, "AesEaxKey", gcm, OutputPrefixType.TINK, 1));
        // Key version 1 is rejected even though everything else is valid.
        assertRejects(GeneralSecurityException.class, "Only version 0 keys are accepted",
                () -> parse(10, "AesGcmKey", gcm.toBuilder().setVersion(1).build(), OutputPrefixType.TINK, 1));
        // 24 bytes is refused for GCM-SIV, although plain GCM accepted 24 above.
        assertRejects(GeneralSecurityException.class, "Invalid key size 24; only 16-byte and 32-byte AES keys are supported",
                () -> parse(11, "AesGcmSivKey", AesGcmSivKey.newBuilder().setKeyValue(bytes(24)).build(), OutputPrefixType.TINK, 1));
        AesCtrHmacAeadKey shortTag = AesCtrHmacAeadKey.newBuilder()
                .setAesCtrKey(AesCtrKey.newBuilder().setKeyValue(bytes(16))).setHmacKey(hmacKey(9)).build();
        // A 9-byte tag is one below the minimum of 10.
        assertRejects(GeneralSecurityException.class, "Invalid tag size in bytes 9; must be at least 10 bytes",
                () -> parse(8, "AesCtrHmacAeadKey", shortTag, OutputPrefixType.TINK, 1));
        AesEaxKey badIv = AesEaxKey.newBuilder().setKeyValue(bytes(16)).setParams(AesEaxParams.newBuilder().setIvSize(8)).build();
        // An 8-byte IV is refused; only 12 and 16 are allowed.
        assertRejects(GeneralSecurityException.class, "Invalid IV size in bytes 8; acceptable values have 12 or 16 bytes",
                () -> parse(9, "AesEaxKey", badIv, OutputPrefixType.TINK, 1));
        // UNKNOWN_PREFIX is reported by its number, 0.
        assertRejects(GeneralSecurityException.class, "Unable to parse OutputPrefixType: 0",
                () -> parse(0, "AesSivKey", AesSivKey.newBuilder().setKeyValue(bytes(32)).build(), OutputPrefixType.UNKNOWN_PREFIX, 1));
    }

    private static Component onlyComponent(int kind) {
        Component[] components = new Dispatcher(kind).createComponents();
        // Exactly one component, or the test fails before any cast.
        assertEquals(1, components.length);
        return components[0];
    }

    @Test
    public void createComponentsGivesEachKindsComponent() {
        assertTrue(onlyComponent(0) instanceof KeyCreator);
        assertTrue(onlyComponent(1) instanceof KeyFactoryImpl);
        // Kind 2 must build its component with 1 and 1, the shared default registry, a zero
        // timeout and default options.
        ConfiguredComponent configured = (ConfiguredComponent) onlyComponent(2);
        assertEquals(1, configured.first);
        assertEquals(1, configured.second);
        assertSame(ProtoGlobals.defaultRegistry, configured.registry);
        assertEquals(0L, configured.timeoutPolicy.timeoutMillis);
        assertEquals(0, configured.options.flags);
        assertSame(KeyAccess.DEFAULT, configured.options.access);
        assertTrue(onlyComponent(4) instanceof HmacComponent);
        // Kind 22 uses the same default registry and a 16-byte IV.
        AesCtrComponent aesCtr = (AesCtrComponent) onlyComponent(22);
        assertSame(ProtoGlobals.defaultRegistry, aesCtr.registry);
        assertEquals(16, aesCtr.ivSizeBytes);
        assertTrue(onlyComponent(5) instanceof DefaultKeyManager);
    }

    /**
     * Every field gets a different value, so the assertions after the round trip catch any two
     * fields that were swapped.
     */
    private static SpannableCue cue(CharSequence text, Bitmap bitmap) {
        return new SpannableCue(text, Layout.Alignment.ALIGN_CENTER, Layout.Alignment.ALIGN_OPPOSITE, bitmap,
                0.5f, 1, 2, 0.25f, 3, 4, 0.1f, 0.8f, 0.3f, true, 0xFF00FF00, 5, 10f, 6);
    }

    private static SpannableCue roundTrip(SpannableCue cue) {
        // Sent through a Parcel as a caller would, so kind 28 reads a copy of the text.
        Parcel parcel = Parcel.obtain();
        // Kind 0 turns the cue into a Bundle, which is written to the parcel.
        parcel.writeBundle((Bundle) new Dispatcher(0).apply(cue));
        // Rewinds to the start; without this, readBundle would read past the data just written.
        parcel.setDataPosition(0);
        // Kind 28 rebuilds a SpannableCue from the Bundle that was read back.
        return (SpannableCue) new Dispatcher(28).apply(parcel.readBundle());
    }

    private static <T> T span(CharSequence text, Class<T> type, int start, int end, int flags) {
        Spanned spanned = (Spanned) text;
        // Exactly one span of the type must cover the text, with the expected start, end and
        // flags.
        T[] spans = spanned.getSpans(0, spanned.length(), type);
        assertEquals(1, spans.length);
        assertEquals(start, spanned.getSpanStart(spans[0]));
        assertEquals(end, spanned.getSpanEnd(spans[0]));
        assertEquals(flags, spanned.getSpanFlags(spans[0]));
        return spans[0];
    }

    @Test
    public void cueSurvivesBundleRoundTrip() {
        SpannableString text = new SpannableString("hello world");
        // The four spans use four different flag combinations, so the flags must survive one by
        // one.
        text.setSpan(new RubySpan("ruby", 1), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new SizeSpan(12, 2, 1), 6, 11, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        text.setSpan(new MarkerSpan(), 1, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        text.setSpan(new UrlSpan("https://example.org"), 2, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        SpannableCue back = roundTrip(cue(text, null));

        // The text must come back equal; each span's own fields are checked as well as its range.
        assertEquals("hello world", back.text.toString());
        RubySpan ruby = span(back.text, RubySpan.class, 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        assertEquals("ruby", ruby.text);
        assertEquals(1, ruby.position);
        SizeSpan size = span(back.text, SizeSpan.class, 6, 11, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        assertEquals(12, size.textSize);
        assertEquals(2, size.textSizeUnit);
        assertEquals(1, size.dip);
        span(back.text, MarkerSpan.class, 1, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        assertEquals("https://example.org", span(back.text, UrlSpan.class, 2, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE).url);
        // A cue made from text comes back with no bitmap.
        assertNull(back.bitmap);
        assertSame(Layout.Alignment.ALIGN_CENTER, back.textAlignment);
        assertSame(Layout.Alignment.ALIGN_OPPOSITE, back.multiRowAlignment);
        assertEquals(Arrays.asList(0.5f, 0.25f, 0.1f, 0.8f, 0.3f, 10f),
                Arrays.asList(back.line, back.position, back.textSize, back.size, back.bitmapHeight, back.shearDegrees));
        assertEquals(Arrays.asList(1, 2, 3, 4, 0xFF00FF00, 5, 6), Arrays.asList(back.lineType, back.lineAnchor,
                back.positionAnchor, back.textSizeType, back.windowColor, back.verticalType, back.zIndex));
        assertTrue(back.windowColorSet);

        // When a bitmap is given, the cue comes back with no text and with a bitmap of the same 4
        // by 3 size.
        SpannableCue image = roundTrip(cue(text, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
        assertNull(image.text);
        assertEquals(4, image.bitmap.getWidth());
        assertEquals(3, image.bitmap.getHeight());

        SpannableString noRubyText = new SpannableString("x");
        noRubyText.setSpan(new RubySpan(null, 0), 0, 1, 0);
        // A RubySpan with null text makes the round trip throw NullPointerException.
        assertThrows(NullPointerException.class, () -> roundTrip(cue(noRubyText, null)));
    }

    private static Object apply(int kind, Object obj) {
        return new Dispatcher(kind).apply(obj);
    }

    @Test
    public void mappersMapTheirValues() {
        List<NamedValue> entries = Arrays.asList(new NamedValue("a"), new NamedValue(2));
        // A lambda KeysetSource whose material holds a String and an Integer.
        KeysetSource source = () -> new KeysetMaterial(entries);
        // Kind 3 on a TaskRunner wrapping the source, and kind 15 on the source itself, both give
        // the values in order.
        assertEquals(Arrays.asList("a", 2), apply(3, new TaskRunner(source)));
        assertEquals(Arrays.asList("a", 2), apply(15, source));
        byte[] payload = {1, 2};
        byte[] copy = (byte[]) apply(7, new EventPayload(payload));
        assertArrayEquals(payload, copy);
        // Kind 7 returns an array equal to the payload but not the same array.
        assertNotSame(payload, copy);
        // Kind 14 applied to a KeyCreator must give the string "KeyCreator".
        assertEquals("KeyCreator", apply(14, new KeyCreator()));
        assertEquals("a", apply(17, new NamedValue("a")));
        ParamPair pair = new ParamPair("x", "y");
        // Kind 19 gives the pair's first value and kind 20 its second.
        assertEquals("x", apply(19, pair));
        assertEquals("y", apply(20, pair));
        EntryKey entryKey = new EntryKey();
        assertSame(entryKey, apply(21, entryKey));
        // Kind 21 returns an EntryKey unchanged and throws ClassCastException for anything else.
        assertThrows(ClassCastException.class, () -> apply(21, "not a key"));
        // Formats a KeyValuePair as key, colon, space, value.
        assertEquals("id: 7", apply(24, new KeyValuePair("id", 7)));
        // 6 is the zIndex that cue() sets.
        assertEquals(6, apply(27, cue("x", null)));

        new Dispatcher(16).accept(new ResourceHolder("resource"));
        // Kind 16 accepts a holder with a value, and throws NullPointerException when the value is
        // null.
        assertThrows(NullPointerException.class, () -> new Dispatcher(16).accept(new ResourceHolder(null)));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        new Dispatcher(0).accept(executor);
        // Kind 0 accept must shut the executor down.
        assertTrue(executor.isShutdown());

        View view = new View(RuntimeEnvironment.getApplication());
        // Focusable in touch mode, so that requestFocus below can give the view focus.
        view.setFocusableInTouchMode(true);
        assertFalse(new Dispatcher(0).run(view));
        view.requestFocus();
        // run reports false before the view has focus and true after it gets focus.
        assertTrue(new Dispatcher(0).run(view));
    }
}
