/*
 * Routes each interface method to one of many behaviours chosen by the integer kind fixed at
 * construction, so one instance can act as a component factory, a consumer, a view visitor, a key
 * parser or a value mapper. The same kind value means different things in different methods: kind
 * 17 extracts a NamedValue's value in apply, but parseKey treats it as AES-SIV and
 * createComponents returns a DefaultKeyManager for it. apply holds a two-way conversion between
 * SpannableCue objects and Bundles: its default branch writes every field and kind 28 reads them
 * back, and both sides share span type codes 1 to 4. parseKey turns serialized Tink key protos
 * into key objects. Each of its branches checks the type URL, the version, the sizes and the
 * output prefix before building. No state other than kind is held, so apply can create helper
 * instances such as new Dispatcher(17) whenever it needs them.
 */
package app.dispatch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;

import a1.Checks;
import a1.SecretKeyOptions;
import a1.TimeoutPolicy;
import a1.ValueMapper;

import b1.AesCtrHmacAeadKeyBuilder;

import app.scoring.Component;
import app.scoring.ComponentFactory;
import app.scoring.DelegateHolder;

import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

import d0.AesCtrHmacAeadParametersBuilder;

import com.google.crypto.tink.proto.AesCtrHmacAeadKey;
import com.google.crypto.tink.proto.AesEaxKey;
import com.google.crypto.tink.proto.AesGcmKey;
import com.google.crypto.tink.proto.AesGcmSivKey;
import com.google.crypto.tink.proto.AesSivKey;
import com.google.crypto.tink.proto.ChaCha20Poly1305Key;
import com.google.crypto.tink.proto.OutputPrefixType;
import com.google.crypto.tink.proto.XChaCha20Poly1305Key;

import io.flutter.util.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import k1.TaskRunner;

import k3.HmacComponent;

import l4.KeyCodec;

import m4.KeyAccess;
import m4.KeyTemplateHolder;
import m4.Observables;
import m4.PrimitiveUtils;

import n3.ProtoRegistry;

import r4.DefaultSerialization;
import r4.KeyBuilder;
import r4.KeyObject;

import s4.AesCtrHmacAeadParameters;
import s4.AesEaxParameters;
import s4.AesGcmParameters;
import s4.AesGcmSivParameters;
import s4.ChaCha20Poly1305KeyCreator;
import s4.HmacHashType;
import s4.PrefixVariant;
import s4.XChaCha20Poly1305KeyCreator;

import u1.KeysetMaterial;
import u1.KeysetSource;
import u1.ResourceHolder;

import v1.EventPayload;

import w2.AesCtrComponent;
import w2.EntryKey;

import w4.AesSivParameters;
import w4.AesSivVariant;
import w4.AesSivVariants;

import x0.KeyValuePair;
import x0.NamedValue;

import x2.DefaultKeyManager;

import y4.KeyParser;
import y4.SerializedKey;

import z0.MarkerSpan;
import z0.RubySpan;
import z0.SizeSpan;
import z0.SpanBundles;
import z0.SpannableCue;
import z0.UrlSpan;

import z2.ParamPair;
import z2.ProtoGlobals;

/**
 * Each interface method switches on kind on every call, and kinds a method does not list fall into
 * its default branch instead of failing. A mismatched kind therefore shows up later, as a
 * ClassCastException from a cast in apply or accept, or as an IllegalArgumentException from a type
 * URL check in parseKey.
 */
public final class Dispatcher implements ComponentFactory, KeyCodec, ViewUtils.ViewVisitor, KeyParser, ValueMapper {

    // Selects which behaviour each interface method of this instance performs.
    public final int kind;

    /**
     * Any int is accepted without checking; the value is only read inside the switch statements
     * below.
     */
    public Dispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public Component[] createComponents() {
        // Builds a new single-element array on each call. Kinds 0, 1, 2, 4 and 22 pick a specific
        // component, and every other kind, including those used by apply and parseKey, gets a
        // DefaultKeyManager.
        switch (kind) {
            case 0:
                return new Component[] { new KeyCreator() };
            case 1:
                return new Component[] { new KeyFactoryImpl() };
            case 2: {
                // The registry is read from a shared static field, so components built here and in
                // kind 22 receive the same ProtoRegistry instance.
                ProtoRegistry protoRegistry = ProtoGlobals.defaultRegistry;
                TimeoutPolicy timeoutPolicy = new TimeoutPolicy(0L);
                KeyTemplateHolder template = PrimitiveUtils.templateHolder;
                KeyAccess access = KeyAccess.DEFAULT;
                return new Component[] {
                        new ConfiguredComponent(1, 1, protoRegistry, timeoutPolicy, new SecretKeyOptions(0, access))
                };
            }
            case 4:
                return new Component[] { new HmacComponent() };
            case 22: {
                ProtoRegistry protoRegistry = ProtoGlobals.defaultRegistry;
                // Uses the same shared registry as kind 2 and passes 16 as the component's int
                // argument.
                return new Component[] { new AesCtrComponent(protoRegistry, 16) };
            }
            default:
                return new Component[] { new DefaultKeyManager() };
        }
    }

    @Override
    public void accept(Object obj) {
        switch (kind) {
            // Calls getClass only to force a NullPointerException when the resource is null;
            // nothing else is done with it.
            case 16:
                ((ResourceHolder) obj).resource.getClass();
                return;
            // Every other kind casts the argument to an executor and starts an orderly shutdown:
            // tasks already submitted still run, but new submissions are rejected.
            default:
                ((ExecutorService) obj).shutdown();
                return;
        }
    }

    @Override
    public boolean run(View view) {
        // Ignores kind: every instance answers the visitor by delegating to ViewUtils.hasFocus for
        // the visited view.
        return ViewUtils.hasFocus(view);
    }

    @Override
    public Object apply(Object obj) {
        switch (kind) {
            case 3: {
                TaskRunner taskRunner = (TaskRunner) obj;
                // ensureReady is called before keysetMaterial is read. The entries are then mapped
                // through a kind 17 instance, which keeps only each NamedValue's value, and the
                // mapped result is passed to PrimitiveUtils.copyOf.
                taskRunner.ensureReady();
                KeysetMaterial keysetMaterial = taskRunner.keysetMaterial;
                Dispatcher mapper = new Dispatcher(17);
                return PrimitiveUtils.copyOf(Observables.transform(keysetMaterial.entries, mapper));
            }
            case 7:
                // Unwraps the payload of an EventPayload and hands it to PrimitiveUtils.copyFrom.
                return PrimitiveUtils.copyFrom(((EventPayload) obj).payload);
            case 14: {
                Component component = (Component) obj;
                // Yields only the runtime class's simple name, so two components of the same class
                // map to equal strings.
                return component.getClass().getSimpleName();
            }
            case 15: {
                // Same mapping as kind 3, except that the material comes from
                // KeysetSource.getMaterial and there is no ensureReady step.
                KeysetSource keysetSource = (KeysetSource) obj;
                KeysetMaterial material = keysetSource.getMaterial();
                Dispatcher mapper = new Dispatcher(17);
                return PrimitiveUtils.copyOf(Observables.transform(material.entries, mapper));
            }
            // Used internally as the mapper in kinds 3 and 15.
            case 17:
                return ((NamedValue) obj).value;
            // Kinds 19 and 20 return the first and the second field of a ParamPair respectively.
            case 19:
                return ((ParamPair) obj).first;
            case 20:
                return ((ParamPair) obj).second;
            // Only casts and returns the same object, so an argument of another type fails here
            // with ClassCastException.
            case 21:
                return (EntryKey) obj;
            case 24: {
                KeyValuePair keyValuePair = (KeyValuePair) obj;
                // Joins the two fields with a colon and a space, so key a and value 1 give "a: 1".
                // A null key or value appears as the text null.
                return keyValuePair.key + ": " + keyValuePair.value;
            }
            case 27:
                // The int z-index is returned boxed as an Integer, because apply returns Object.
                return ((SpannableCue) obj).zIndex;
            case 28: {
                // Rebuilds a SpannableCue from a Bundle laid out as the default branch writes it.
                // The order is the text with its optional custom spans, then the alignments, the
                // bitmap, and the positional fields; each positional field falls back to an unset
                // marker when its key is absent.
                Bundle bundle = (Bundle) obj;
                CharSequence cs = bundle.getCharSequence(SpannableCue.KEY_TEXT);
                if (cs != null) {
                    // Spans are rebuilt only when both the text and the span list are present;
                    // with no span list the text is passed on exactly as stored.
                    ArrayList<Bundle> spans = bundle.getParcelableArrayList(SpannableCue.KEY_CUSTOM_SPANS);
                    if (spans != null) {
                        // cs is replaced by the SpannableString from valueOf, so the spans set
                        // below are part of the text the cue receives.
                        SpannableString spannable = SpannableString.valueOf(cs);
                        cs = spannable;
                        for (Bundle b : spans) {
                            int start = b.getInt(SpanBundles.KEY_START);
                            int end = b.getInt(SpanBundles.KEY_END);
                            int flags = b.getInt(SpanBundles.KEY_FLAGS);
                            // A missing type reads as -1, which no case matches, so such an entry
                            // is skipped instead of failing.
                            int spanType = b.getInt(SpanBundles.KEY_TYPE, -1);
                            Bundle spanBundle = b.getBundle(SpanBundles.KEY_PARAMS);
                            switch (spanType) {
                                case 1: {
                                    // Calling getClass on the params bundle throws a
                                    // NullPointerException here, before any key is read, if the
                                    // entry has no params.
                                    spanBundle.getClass();
                                    String rubyText = spanBundle.getString(RubySpan.KEY_TEXT);
                                    int position = spanBundle.getInt(RubySpan.KEY_POSITION);
                                    // requireNonNull rejects a params bundle that lacks the ruby
                                    // text. The position, by contrast, reads as 0 when missing,
                                    // because getInt defaults to 0.
                                    spannable.setSpan(new RubySpan(Objects.requireNonNull(rubyText), position), start, end, flags);
                                    break;
                                }
                                case 2: {
                                    spanBundle.getClass();
                                    int textSize = spanBundle.getInt(SizeSpan.KEY_TEXT_SIZE);
                                    int textSizeUnit = spanBundle.getInt(SizeSpan.KEY_TEXT_SIZE_UNIT);
                                    int dip = spanBundle.getInt(SizeSpan.KEY_DIP);
                                    // Each of the three ints reads as 0 if absent, so a partial
                                    // params bundle still yields a span.
                                    spannable.setSpan(new SizeSpan(textSize, textSizeUnit, dip), start, end, flags);
                                    break;
                                }
                                case 3:
                                    // Type 3 carries no params, which matches the writer: it
                                    // bundles marker spans with null params.
                                    spannable.setSpan(new MarkerSpan(), start, end, flags);
                                    break;
                                case 4: {
                                    spanBundle.getClass();
                                    String url = spanBundle.getString(UrlSpan.KEY_URL);
                                    spannable.setSpan(new UrlSpan(Objects.requireNonNull(url)), start, end, flags);
                                    break;
                                }
                                default:
                                    // Entries with other codes are dropped, and the rest of the
                                    // text and its spans still load.
                                    break;
                            }
                        }
                    }
                }

                // The casts accept null, so a missing alignment stays null. A stored value of
                // another Serializable type would throw ClassCastException.
                Layout.Alignment textAlignment = (Layout.Alignment) bundle.getSerializable(SpannableCue.KEY_TEXT_ALIGNMENT);
                Layout.Alignment multiRowAlignment = (Layout.Alignment) bundle.getSerializable(SpannableCue.KEY_MULTI_ROW_ALIGNMENT);

                // A Bitmap parcelable takes precedence over encoded bytes. The default branch
                // below writes only bytes, so the parcelable path is reached only by bundles not
                // built by that branch.
                Bitmap bitmap = bundle.getParcelable(SpannableCue.KEY_BITMAP_PARCELABLE);
                if (bitmap == null) {
                    byte[] array = bundle.getByteArray(SpannableCue.KEY_BITMAP_BYTES);
                    if (array == null) {
                        bitmap = null;
                    } else {
                        bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
                        // Whenever a bitmap source is found, the text is discarded, so a rebuilt
                        // cue never carries both text and a bitmap.
                        cs = null;
                    }
                } else {
                    cs = null;
                }

                // -Float.MAX_VALUE and Integer.MIN_VALUE mark a field as unset, and they are passed
                // through to the cue unchanged.
                float line = -Float.MAX_VALUE;
                int lineType = Integer.MIN_VALUE;
                // Line and line type are read only as a pair; if just one key is present, both
                // stay at their unset markers. For example, a bundle with only KEY_LINE set to 0.5
                // yields line -Float.MAX_VALUE and lineType Integer.MIN_VALUE.
                if (bundle.containsKey(SpannableCue.KEY_LINE) && bundle.containsKey(SpannableCue.KEY_LINE_TYPE)) {
                    line = bundle.getFloat(SpannableCue.KEY_LINE);
                    lineType = bundle.getInt(SpannableCue.KEY_LINE_TYPE);
                }

                // Each of the following optional fields depends only on its own key, so its
                // absence leaves only that field at the marker.
                int lineAnchor = Integer.MIN_VALUE;
                if (bundle.containsKey(SpannableCue.KEY_LINE_ANCHOR)) {
                    lineAnchor = bundle.getInt(SpannableCue.KEY_LINE_ANCHOR);
                }

                float position = -Float.MAX_VALUE;
                if (bundle.containsKey(SpannableCue.KEY_POSITION)) {
                    position = bundle.getFloat(SpannableCue.KEY_POSITION);
                }

                int positionAnchor = Integer.MIN_VALUE;
                if (bundle.containsKey(SpannableCue.KEY_POSITION_ANCHOR)) {
                    positionAnchor = bundle.getInt(SpannableCue.KEY_POSITION_ANCHOR);
                }

                float textSize = -Float.MAX_VALUE;
                int textSizeType = Integer.MIN_VALUE;
                // As with line, text size and its type need both keys. A bundle holding the type
                // alone yields both markers.
                if (bundle.containsKey(SpannableCue.KEY_TEXT_SIZE_TYPE) && bundle.containsKey(SpannableCue.KEY_TEXT_SIZE)) {
                    textSizeType = bundle.getInt(SpannableCue.KEY_TEXT_SIZE_TYPE);
                    textSize = bundle.getFloat(SpannableCue.KEY_TEXT_SIZE);
                }

                float size = -Float.MAX_VALUE;
                if (bundle.containsKey(SpannableCue.KEY_SIZE)) {
                    size = bundle.getFloat(SpannableCue.KEY_SIZE);
                }

                float bitmapHeight = -Float.MAX_VALUE;
                if (bundle.containsKey(SpannableCue.KEY_BITMAP_HEIGHT)) {
                    bitmapHeight = bundle.getFloat(SpannableCue.KEY_BITMAP_HEIGHT);
                }

                // The flag reads as false when absent.
                boolean windowColorSet = bundle.getBoolean(SpannableCue.KEY_WINDOW_COLOR_SET, false);
                boolean hasWindowColor = bundle.containsKey(SpannableCue.KEY_WINDOW_COLOR);
                // Opaque black is used when no window colour is stored.
                int windowColor = Color.BLACK;
                if (hasWindowColor) {
                    windowColor = bundle.getInt(SpannableCue.KEY_WINDOW_COLOR);
                }

                int verticalType = Integer.MIN_VALUE;
                if (bundle.containsKey(SpannableCue.KEY_VERTICAL_TYPE)) {
                    verticalType = bundle.getInt(SpannableCue.KEY_VERTICAL_TYPE);
                }

                // Shear and z-index fall back to 0 rather than to an unset marker, so an absent
                // value and a stored zero read the same.
                float shearDegrees = 0.0f;
                if (bundle.containsKey(SpannableCue.KEY_SHEAR_DEGREES)) {
                    shearDegrees = bundle.getFloat(SpannableCue.KEY_SHEAR_DEGREES);
                }

                int zIndex = 0;
                if (bundle.containsKey(SpannableCue.KEY_Z_INDEX)) {
                    zIndex = bundle.getInt(SpannableCue.KEY_Z_INDEX);
                }

                // The flag only counts when a colour was stored with it.
                return new SpannableCue
                        (cs, textAlignment, multiRowAlignment, bitmap, line, lineType, lineAnchor, position, positionAnchor, textSizeType,
                                textSize, size, bitmapHeight, windowColorSet && hasWindowColor, windowColor, verticalType, shearDegrees, zIndex);
            }
            default:
                // Every kind not listed above lands here and treats obj as a SpannableCue. The cue
                // is written into a fresh Bundle in the layout kind 28 reads back.
                SpannableCue spannableCue = (SpannableCue) obj;
                Bundle bundle = new Bundle();
                CharSequence cs = spannableCue.text;
                if (cs != null) {
                    bundle.putCharSequence(SpannableCue.KEY_TEXT, cs);
                    // Custom spans are collected only when the text is Spanned; plain text is
                    // stored on its own and comes back unchanged.
                    if (cs instanceof Spanned) {
                        Spanned spanned = (Spanned) cs;
                        ArrayList<Bundle> spans = new ArrayList<>();
                        // Spans are gathered one class at a time (ruby, size, marker, URL) across
                        // the whole text, and each is bundled with its type code 1 to 4, which
                        // kind 28 switches on. Spans of other classes are not added to this list.
                        for (RubySpan span : spanned.getSpans(0, spanned.length(), RubySpan.class)) {
                            Bundle spanBundle = new Bundle();
                            spanBundle.putString(RubySpan.KEY_TEXT, span.text);
                            spanBundle.putInt(RubySpan.KEY_POSITION, span.position);
                            // The type code passed here must match the case in kind 28 that
                            // rebuilds this kind of span.
                            spans.add(SpanBundles.bundleSpan(spanned, span, 1, spanBundle));
                        }
                        for (SizeSpan span : spanned.getSpans(0, spanned.length(), SizeSpan.class)) {
                            Bundle spanBundle = new Bundle();
                            spanBundle.putInt(SizeSpan.KEY_TEXT_SIZE, span.textSize);
                            spanBundle.putInt(SizeSpan.KEY_TEXT_SIZE_UNIT, span.textSizeUnit);
                            spanBundle.putInt(SizeSpan.KEY_DIP, span.dip);
                            spans.add(SpanBundles.bundleSpan(spanned, span, 2, spanBundle));
                        }
                        for (MarkerSpan span : spanned.getSpans(0, spanned.length(), MarkerSpan.class)) {
                            spans.add(SpanBundles.bundleSpan(spanned, span, 3, null));
                        }
                        for (UrlSpan span : spanned.getSpans(0, spanned.length(), UrlSpan.class)) {
                            Bundle spanBundle = new Bundle();
                            spanBundle.putString(UrlSpan.KEY_URL, span.url);
                            spans.add(SpanBundles.bundleSpan(spanned, span, 4, spanBundle));
                        }
                        // An empty list is not stored, so the reader gets null for the key and
                        // skips span rebuilding.
                        if (!spans.isEmpty()) {
                            bundle.putParcelableArrayList(SpannableCue.KEY_CUSTOM_SPANS, spans);
                        }
                    }
                }
                bundle.putSerializable(SpannableCue.KEY_TEXT_ALIGNMENT, spannableCue.textAlignment);
                bundle.putSerializable(SpannableCue.KEY_MULTI_ROW_ALIGNMENT, spannableCue.multiRowAlignment);
                // The positional fields are written unconditionally, even when they hold the unset
                // markers. Every containsKey check in kind 28 therefore succeeds for a bundle from
                // here, and the markers travel through as ordinary values.
                bundle.putFloat(SpannableCue.KEY_LINE, spannableCue.line);
                bundle.putInt(SpannableCue.KEY_LINE_TYPE, spannableCue.lineType);
                bundle.putInt(SpannableCue.KEY_LINE_ANCHOR, spannableCue.lineAnchor);
                bundle.putFloat(SpannableCue.KEY_POSITION, spannableCue.position);
                bundle.putInt(SpannableCue.KEY_POSITION_ANCHOR, spannableCue.positionAnchor);
                bundle.putInt(SpannableCue.KEY_TEXT_SIZE_TYPE, spannableCue.textSizeType);
                bundle.putFloat(SpannableCue.KEY_TEXT_SIZE, spannableCue.textSize);
                bundle.putFloat(SpannableCue.KEY_SIZE, spannableCue.size);
                bundle.putFloat(SpannableCue.KEY_BITMAP_HEIGHT, spannableCue.bitmapHeight);
                // The flag and the colour are both always written, so the reader's combined
                // condition reduces to the stored flag itself.
                bundle.putBoolean(SpannableCue.KEY_WINDOW_COLOR_SET, spannableCue.windowColorSet);
                bundle.putInt(SpannableCue.KEY_WINDOW_COLOR, spannableCue.windowColor);
                bundle.putInt(SpannableCue.KEY_VERTICAL_TYPE, spannableCue.verticalType);
                bundle.putFloat(SpannableCue.KEY_SHEAR_DEGREES, spannableCue.shearDegrees);
                bundle.putInt(SpannableCue.KEY_Z_INDEX, spannableCue.zIndex);
                // The bitmap is stored only as encoded bytes; when they are present, kind 28
                // decodes them and drops the text.
                Bitmap bitmap = spannableCue.bitmap;
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument 0 does not lower image quality. The
                    // boolean from compress goes to Checks.checkState before the bytes are stored.
                    Checks.checkState(bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream));
                    bundle.putByteArray(SpannableCue.KEY_BITMAP_BYTES, stream.toByteArray());
                }
                return bundle;
        }
    }

    @Override
    public KeyObject parseKey(SerializedKey serialized) throws GeneralSecurityException {
        // The same serialization instance is passed with each raw key byte array to
        // DelegateHolder.wrapSecret in every case below.
        DefaultSerialization serialization = DefaultSerialization.INSTANCE;
        // Each case follows one order: check the type URL, parse the proto with an empty extension
        // registry, require version 0, check sizes, map the output prefix type to a variant, then
        // build the key with the wrapped key bytes and the serialized id requirement.
        switch (kind) {
            case 8: {
                // A type URL mismatch throws IllegalArgumentException outside the try block, so it
                // is not turned into a GeneralSecurityException.
                if (!serialized.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesCtrHmacAeadKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesCtrHmacAeadProtoSerialization.parseKey");
                }
                try {
                    // Only InvalidProtocolBufferException is caught below.
                    // GeneralSecurityExceptions thrown inside the try, including
                    // InvalidAlgorithmParameterException, which is a subclass, propagate
                    // unchanged.
                    AesCtrHmacAeadKey hmacKey = AesCtrHmacAeadKey.parseFrom(serialized.value, ExtensionRegistryLite.getEmptyRegistry());
                    if (hmacKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }

                    // Every builder field starts as a placeholder. Each is overwritten once its
                    // check passes, and the variant is replaced by the prefix switch below.
                    AesCtrHmacAeadParametersBuilder paramsBuilder = new AesCtrHmacAeadParametersBuilder();
                    paramsBuilder.aesKeySizeBytes = null;
                    paramsBuilder.hmacKeySizeBytes = null;
                    paramsBuilder.tagSizeBytes = null;
                    paramsBuilder.hashType = null;
                    paramsBuilder.variant = PrefixVariant.AES_CTR_HMAC_NO_PREFIX;

                    int keySizeBytes = hmacKey.getAesCtrKey().getKeyValue().size();
                    // The AES key must be exactly 16, 24 or 32 bytes; a 20-byte key, for example,
                    // throws.
                    if (keySizeBytes != 16 && keySizeBytes != 24 && keySizeBytes != 32) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", keySizeBytes));
                    }
                    paramsBuilder.aesKeySizeBytes = keySizeBytes;

                    int hmacKeySizeBytes = hmacKey.getHmacKey().getKeyValue().size();
                    // The HMAC key has only a lower bound here: 16 bytes passes, 15 throws, and 64
                    // passes.
                    if (hmacKeySizeBytes < 16) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size in bytes %d; HMAC key must be at least 16 bytes", hmacKeySizeBytes));
                    }
                    paramsBuilder.hmacKeySizeBytes = hmacKeySizeBytes;

                    int tagSizeBytes = hmacKey.getHmacKey().getParams().getTagSize();
                    // A tag below 10 bytes throws: 16 passes and 8 throws.
                    if (tagSizeBytes < 10) {
                        throw new GeneralSecurityException(String.format("Invalid tag size in bytes %d; must be at least 10 bytes", tagSizeBytes));
                    }
                    paramsBuilder.tagSizeBytes = tagSizeBytes;

                    paramsBuilder.hashType = HmacHashType.fromProto(hmacKey.getHmacKey().getParams().getHash());

                    OutputPrefixType outputPrefixType = serialized.outputPrefixType;
                    // Switches on the enum ordinal, not the proto number. Ordinal 1 gives TINK, 2
                    // and 4 both give CRUNCHY, 3 gives NO_PREFIX, and any other ordinal, including
                    // 0, throws with the proto number in the message.
                    switch (outputPrefixType.ordinal()) {
                        case 1:
                            paramsBuilder.variant = PrefixVariant.AES_CTR_HMAC_TINK;
                            break;
                        case 2:
                        case 4:
                            paramsBuilder.variant = PrefixVariant.AES_CTR_HMAC_CRUNCHY;
                            break;
                        case 3:
                            paramsBuilder.variant = PrefixVariant.AES_CTR_HMAC_NO_PREFIX;
                            break;
                        default:
                            throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.getNumber());
                    }

                    AesCtrHmacAeadParameters parameters = paramsBuilder.build();
                    AesCtrHmacAeadKeyBuilder keyBuilder = new AesCtrHmacAeadKeyBuilder(8, false);
                    keyBuilder.parameters = parameters;
                    // Both byte arrays come from the same proto that supplied the sizes checked
                    // above, so the parameters agree with the key material they describe.
                    keyBuilder.aesKeyBytes = DelegateHolder.wrapSecret(hmacKey.getAesCtrKey().getKeyValue().toByteArray(), serialization);
                    keyBuilder.hmacKeyBytes = DelegateHolder.wrapSecret(hmacKey.getHmacKey().getKeyValue().toByteArray(), serialization);
                    keyBuilder.idRequirement = serialized.idRequirement;
                    return keyBuilder.build();
                } catch (InvalidProtocolBufferException e) {
                    throw new GeneralSecurityException("Parsing AesCtrHmacAeadKey failed");
                }
            }
            case 9: {
                if (!serialized.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesEaxKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesEaxParameters.parseParameters");
                }
                try {
                    AesEaxKey aesEaxKey = AesEaxKey.parseFrom(serialized.value, ExtensionRegistryLite.getEmptyRegistry());
                    if (aesEaxKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    PrefixVariant variant;
                    // EAX accepts the same three AES key sizes as the other AES cases.
                    int keySizeBytes = aesEaxKey.getKeyValue().size();
                    if (keySizeBytes != 16 && keySizeBytes != 24 && keySizeBytes != 32) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", keySizeBytes));
                    }

                    int ivSizeBytes = aesEaxKey.getParams().getIvSize();
                    // The IV size comes from the proto params and must be 12 or 16 bytes. The tag
                    // size is not read from the proto; it is fixed at 16 in the parameters below.
                    if (ivSizeBytes != 12 && ivSizeBytes != 16) {
                        throw new GeneralSecurityException(String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", ivSizeBytes));
                    }

                    OutputPrefixType outputPrefixType = serialized.outputPrefixType;
                    // Same ordinal mapping as the AES-CTR-HMAC case, using the EAX variants.
                    switch (outputPrefixType.ordinal()) {
                        case 1:
                            variant = PrefixVariant.AES_EAX_TINK;
                            break;
                        case 3:
                            variant = PrefixVariant.AES_EAX_NO_PREFIX;
                            break;
                        case 2:
                        case 4:
                            variant = PrefixVariant.AES_EAX_CRUNCHY;
                            break;
                        default:
                            throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.getNumber());
                    }

                    // Arguments in order: the checked key size, the checked IV size, tag size 16
                    // and the variant.
                    AesEaxParameters parameters = new AesEaxParameters(keySizeBytes, ivSizeBytes, 16, variant);
                    KeyBuilder builder = new KeyBuilder(17);
                    builder.parameters = parameters;
                    builder.keyBytes = DelegateHolder.wrapSecret(aesEaxKey.getKeyValue().toByteArray(), serialization);
                    builder.idRequirement = serialized.idRequirement;
                    return builder.buildAesEaxKey();
                } catch (InvalidProtocolBufferException e) {
                    throw new GeneralSecurityException("Parsing AesEaxcKey failed");
                }
            }
            case 10: {
                if (!serialized.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesGcmKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesGcmParameters.parseParameters");
                }
                try {
                    AesGcmKey gcmKey = AesGcmKey.parseFrom(serialized.value, ExtensionRegistryLite.getEmptyRegistry());
                    if (gcmKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    PrefixVariant variant;
                    int keySizeBytes = gcmKey.getKeyValue().size();
                    if (keySizeBytes != 16 && keySizeBytes != 24 && keySizeBytes != 32) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", keySizeBytes));
                    }

                    OutputPrefixType outputPrefixType = serialized.outputPrefixType;
                    switch (outputPrefixType.ordinal()) {
                        case 1:
                            variant = PrefixVariant.AES_GCM_TINK;
                            break;
                        case 3:
                            variant = PrefixVariant.AES_GCM_NO_PREFIX;
                            break;
                        case 2:
                        case 4:
                            variant = PrefixVariant.AES_GCM_CRUNCHY;
                            break;
                        default:
                            throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.getNumber());
                    }

                    // GCM parameters get IV size 12 and tag size 16 fixed here; the proto's params
                    // are not consulted.
                    AesGcmParameters parameters = new AesGcmParameters(keySizeBytes, 12, 16, variant);
                    KeyBuilder builder = new KeyBuilder(18);
                    builder.parameters = parameters;
                    builder.keyBytes = DelegateHolder.wrapSecret(gcmKey.getKeyValue().toByteArray(), serialization);
                    builder.idRequirement = serialized.idRequirement;
                    return builder.buildAesGcmKey();
                } catch (InvalidProtocolBufferException e) {
                    throw new GeneralSecurityException("Parsing AesGcmKey failed");
                }
            }
            case 11: {
                if (!serialized.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesGcmSivKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesGcmSivParameters.parseParameters");
                }
                try {
                    AesGcmSivKey gcmSivKey = AesGcmSivKey.parseFrom(serialized.value, ExtensionRegistryLite.getEmptyRegistry());
                    if (gcmSivKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    PrefixVariant variant;
                    int keySizeBytes = gcmSivKey.getKeyValue().size();
                    // GCM-SIV allows only 16 or 32 bytes, so a 24-byte key that GCM accepts is
                    // rejected here.
                    if (keySizeBytes != 16 && keySizeBytes != 32) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte and 32-byte AES keys are supported", keySizeBytes));
                    }

                    OutputPrefixType outputPrefixType = serialized.outputPrefixType;
                    switch (outputPrefixType.ordinal()) {
                        case 1:
                            variant = PrefixVariant.AES_GCM_SIV_TINK;
                            break;
                        case 3:
                            variant = PrefixVariant.AES_GCM_SIV_NO_PREFIX;
                            break;
                        case 2:
                        case 4:
                            variant = PrefixVariant.AES_GCM_SIV_CRUNCHY;
                            break;
                        default:
                            throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.getNumber());
                    }

                    // Only key size and variant define GCM-SIV parameters; no IV or tag size is
                    // passed.
                    AesGcmSivParameters parameters = new AesGcmSivParameters(keySizeBytes, variant);
                    KeyBuilder builder = new KeyBuilder(19);
                    builder.parameters = parameters;
                    builder.keyBytes = DelegateHolder.wrapSecret(gcmSivKey.getKeyValue().toByteArray(), serialization);
                    builder.idRequirement = serialized.idRequirement;
                    return builder.buildAesGcmSivKey();
                } catch (InvalidProtocolBufferException e) {
                    throw new GeneralSecurityException("Parsing AesGcmSivKey failed");
                }
            }
            case 12: {
                if (!serialized.typeUrl.equals("type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key")) {
                    throw new IllegalArgumentException("Wrong type URL in call to ChaCha20Poly1305Parameters.parseParameters");
                }
                try {
                    ChaCha20Poly1305Key poly1305Key = ChaCha20Poly1305Key.parseFrom(serialized.value, ExtensionRegistryLite.getEmptyRegistry());
                    if (poly1305Key.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    // This branch checks no key size. The key bytes go straight to
                    // ChaCha20Poly1305KeyCreator.create along with the variant and the id
                    // requirement.
                    PrefixVariant variant;
                    OutputPrefixType outputPrefixType = serialized.outputPrefixType;
                    // Ordinals 2 and 4 are listed separately here, but both map to CRUNCHY, just
                    // as in the shared case of the AES branches.
                    switch (outputPrefixType.ordinal()) {
                        case 1:
                            variant = PrefixVariant.CHACHA20_POLY1305_TINK;
                            break;
                        case 2:
                            variant = PrefixVariant.CHACHA20_POLY1305_CRUNCHY;
                            break;
                        case 3:
                            variant = PrefixVariant.CHACHA20_POLY1305_NO_PREFIX;
                            break;
                        case 4:
                            variant = PrefixVariant.CHACHA20_POLY1305_CRUNCHY;
                            break;
                        default:
                            throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.getNumber());
                    }
                    return ChaCha20Poly1305KeyCreator.create(variant, DelegateHolder.wrapSecret(poly1305Key.getKeyValue().toByteArray(), serialization), serialized.idRequirement);
                } catch (InvalidProtocolBufferException e) {
                    throw new GeneralSecurityException("Parsing ChaCha20Poly1305Key failed");
                }
            }
            case 13:
                // Delegated to a helper that repeats the ChaCha20-Poly1305 steps with the
                // XChaCha20 type URL and variants.
                return parseXChaCha20Poly1305Key(serialized);
            default:
                // AES-SIV is the default, so every kind outside 8 to 13 parses keys as AES-SIV.
                if (!serialized.typeUrl.equals("type.googleapis.com/google.crypto.tink.AesSivKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesSivParameters.parseParameters");
                }
                try {
                    AesSivKey sivKey = AesSivKey.parseFrom(serialized.value, ExtensionRegistryLite.getEmptyRegistry());
                    if (sivKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    int keySizeBytes = sivKey.getKeyValue().size();
                    // The accepted sizes, 32, 48 and 64 bytes, are each twice one of the plain AES
                    // sizes accepted in the other branches, because an AES-SIV key holds two AES
                    // keys.
                    if (keySizeBytes != 32 && keySizeBytes != 48 && keySizeBytes != 64) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 32-byte, 48-byte and 64-byte AES-SIV keys are supported", keySizeBytes));
                    }
                    OutputPrefixType outputPrefixType = serialized.outputPrefixType;
                    // The variant is looked up in a map rather than chosen by an ordinal switch. A
                    // prefix type missing from the map throws here, and a type mapped to null
                    // throws the separate "Variant is not set" error below.
                    if (!AesSivVariants.BY_OUTPUT_PREFIX_TYPE.containsKey(outputPrefixType)) {
                        throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.getNumber());
                    }
                    AesSivVariant variant = AesSivVariants.BY_OUTPUT_PREFIX_TYPE.get(outputPrefixType);
                    if (variant == null) {
                        throw new GeneralSecurityException("Variant is not set");
                    }
                    AesSivParameters parameters = new AesSivParameters(keySizeBytes, variant);
                    KeyBuilder builder = new KeyBuilder(21);
                    builder.parameters = parameters;
                    builder.keyBytes = DelegateHolder.wrapSecret(sivKey.getKeyValue().toByteArray(), serialization);
                    builder.idRequirement = serialized.idRequirement;
                    return builder.buildAesSivKey();
                } catch (InvalidProtocolBufferException e) {
                    throw new GeneralSecurityException("Parsing AesSivKey failed");
                }
        }
    }

    /**
     * Mirrors the kind 12 branch step for step: the type URL check outside the try, version 0, and
     * an ordinal switch in which 2 and 4 both give CRUNCHY. Like kind 12, it checks no key size
     * before calling XChaCha20Poly1305KeyCreator.create.
     */
    private KeyObject parseXChaCha20Poly1305Key(SerializedKey serialized) throws GeneralSecurityException {
        DefaultSerialization serialization = DefaultSerialization.INSTANCE;
        if (!serialized.typeUrl.equals("type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key")) {
            throw new IllegalArgumentException("Wrong type URL in call to XChaCha20Poly1305Parameters.parseParameters");
        }
        try {
            XChaCha20Poly1305Key xChaCha20Poly1305Key = XChaCha20Poly1305Key.parseFrom(serialized.value, ExtensionRegistryLite.getEmptyRegistry());
            if (xChaCha20Poly1305Key.getVersion() != 0) {
                throw new GeneralSecurityException("Only version 0 keys are accepted");
            }

            PrefixVariant variant;
            OutputPrefixType outputPrefixType = serialized.outputPrefixType;
            switch (outputPrefixType.ordinal()) {
                case 1:
                    variant = PrefixVariant.XCHACHA20_POLY1305_TINK;
                    break;
                case 2:
                    variant = PrefixVariant.XCHACHA20_POLY1305_CRUNCHY;
                    break;
                case 3:
                    variant = PrefixVariant.XCHACHA20_POLY1305_NO_PREFIX;
                    break;
                case 4:
                    variant = PrefixVariant.XCHACHA20_POLY1305_CRUNCHY;
                    break;
                default:
                    throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.getNumber());
            }
            // Only the version and the key value are read from the proto; the variant and the id
            // requirement come from the serialized wrapper.
            return XChaCha20Poly1305KeyCreator.create(variant, DelegateHolder.wrapSecret(xChaCha20Poly1305Key.getKeyValue().toByteArray(), serialization), serialized.idRequirement);
        } catch (InvalidProtocolBufferException e) {
            throw new GeneralSecurityException("Parsing XChaCha20Poly1305Key failed");
        }
    }
}
