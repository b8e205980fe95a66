// Stand-in for the key library's merged key builder: parameters, key bytes and ID requirement.
package r4;

import app.scoring.DelegateHolder;

import java.security.GeneralSecurityException;

import s4.AesEaxParameters;
import s4.AesGcmParameters;
import s4.AesGcmSivParameters;

import w4.AesSivParameters;

public final class KeyBuilder {
    public Object parameters;
    public DelegateHolder keyBytes;
    public Integer idRequirement;

    /**
     * The number picks the builder's role in the merged class; here each build method fixes the
     * key type itself.
     */
    public KeyBuilder(int role) {
    }

    public KeyObject buildAesEaxKey() throws GeneralSecurityException {
        AesEaxParameters parameters = (AesEaxParameters) requireParameters();
        return new KeyObject(parameters, parameters.variant.hasIdRequirement, idRequirement, KeyObject.requireSize(keyBytes, parameters.keySizeBytes));
    }

    public KeyObject buildAesGcmKey() throws GeneralSecurityException {
        AesGcmParameters parameters = (AesGcmParameters) requireParameters();
        return new KeyObject(parameters, parameters.variant.hasIdRequirement, idRequirement, KeyObject.requireSize(keyBytes, parameters.keySizeBytes));
    }

    public KeyObject buildAesGcmSivKey() throws GeneralSecurityException {
        AesGcmSivParameters parameters = (AesGcmSivParameters) requireParameters();
        return new KeyObject(parameters, parameters.variant.hasIdRequirement, idRequirement, KeyObject.requireSize(keyBytes, parameters.keySizeBytes));
    }

    public KeyObject buildAesSivKey() throws GeneralSecurityException {
        AesSivParameters parameters = (AesSivParameters) requireParameters();
        return new KeyObject(parameters, parameters.variant.hasIdRequirement, idRequirement, KeyObject.requireSize(keyBytes, parameters.keySizeBytes));
    }

    private Object requireParameters() throws GeneralSecurityException {
        if (parameters == null) {
            throw new GeneralSecurityException("Parameters are not set");
        }
        return parameters;
    }
}
