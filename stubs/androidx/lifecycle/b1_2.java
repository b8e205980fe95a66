// Stand-in for a merged key builder: parameters g, key bytes h and ID requirement i; h() to k() build.
package androidx.lifecycle;

import app.scoring.DelegateHolder;

import java.security.GeneralSecurityException;

import r4.KeyObject;

import s4.AesEaxParameters;
import s4.AesGcmParameters;
import s4.AesGcmSivParameters;

import w4.AesSivParameters;

public final class b1_2 {
    public Object g;
    public DelegateHolder h;
    public Integer i;

    /**
     * The number picks the builder's role in the merged class; here each build method fixes the
     * key type itself: h() AES-EAX, i() AES-GCM, j() AES-GCM-SIV and k() AES-SIV.
     */
    public b1_2(int role) {
    }

    public KeyObject h() throws GeneralSecurityException {
        AesEaxParameters parameters = (AesEaxParameters) requireParameters();
        return new KeyObject(parameters, parameters.variant.hasIdRequirement, i, KeyObject.requireSize(h, parameters.keySizeBytes));
    }

    public KeyObject i() throws GeneralSecurityException {
        AesGcmParameters parameters = (AesGcmParameters) requireParameters();
        return new KeyObject(parameters, parameters.variant.hasIdRequirement, i, KeyObject.requireSize(h, parameters.keySizeBytes));
    }

    public KeyObject j() throws GeneralSecurityException {
        AesGcmSivParameters parameters = (AesGcmSivParameters) requireParameters();
        return new KeyObject(parameters, parameters.variant.hasIdRequirement, i, KeyObject.requireSize(h, parameters.keySizeBytes));
    }

    public KeyObject k() throws GeneralSecurityException {
        AesSivParameters parameters = (AesSivParameters) requireParameters();
        return new KeyObject(parameters, parameters.variant.hasIdRequirement, i, KeyObject.requireSize(h, parameters.keySizeBytes));
    }

    private Object requireParameters() throws GeneralSecurityException {
        if (g == null) {
            throw new GeneralSecurityException("Parameters are not set");
        }
        return g;
    }
}
