/*
 * Holds one license request's context and checks a client's signed response against it. verify
 * first checks the DSA signature over the raw bytes, then parses them into SignedData. It rejects
 * on any mismatch in android id, package, user id, IMEI, ICCID, date window or in-app purchase
 * license, returning the parsed data only when all checks pass and null otherwise. LicenseChecker
 * creates one per request and reads mInAppPurchaseId and the callback directly; device identifiers
 * and network state come from the caller of verify.
 */
package net.peltarel.android.licensing;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

final class LicenseValidator {
    /**
     * The signature algorithm must match the DSA key that LicenseChecker builds.
     */
    private static final String SIGNATURE_ALGORITHM = "DSA"; 
    private final PublicKey mPublicKey;
    private final String mAndroidId;
    private final String mPackageName;
    private final String mVersionCode;
    final String mInAppPurchaseId;
    final LicenseCheckerCallback mLicenseCheckerCallback;
    
    
    LicenseValidator(final PublicKey publicKey, final String androidId,
            final String packageName, final String versionCode, final String inAppPurchaseId, final LicenseCheckerCallback lcc) {
        mPublicKey = publicKey;
        mAndroidId = androidId;
        mPackageName = packageName;
        mVersionCode = versionCode;
        mInAppPurchaseId = inAppPurchaseId;
        mLicenseCheckerCallback = lcc;
    }
    
    
    /**
     * The signature is checked before parsing, so bytes that fail verification are never parsed.
     * Each failed check returns null.
     */
    public SignedData verify(final String userId, String imei, String iccid, 
    final byte[] signedData, final byte[] signature, int networkOpen) {
        
        if (!verifySignature(signature, signedData)) {
            Logger.d("verifySignature fail", getClass());
            return null;
        }
        
        final SignedData data;
        try {
            data = SignedData.parse(signedData);
            if (Logger.DEBUG) {
                Logger.d("ResponseData: " + data.toString(), LicenseValidator.class);
            }
        } catch (Exception e) {
            if (Logger.ERROR) {
                Logger.e("Could not parse response.", e, LicenseValidator.class);
            }
            return null;
        }
        
        // A response without androidId skips this check; only an id that is present and different
        // rejects.
        if (data.androidId != null && !data.androidId.equals(mAndroidId)) {
            if (Logger.DEBUG) {
                Logger.d("AndroidId doesn't match.", LicenseValidator.class);
            }
            return null;
        }
        
        // Unlike androidId, a missing package name rejects.
        if (data.packageName == null || !data.packageName.equals(mPackageName)) {
            if (Logger.DEBUG) {
                Logger.d("Package name doesn't match.", LicenseValidator.class);
            }
            return null;
        }
 
        // The user id is compared, ignoring case, only when networkOpen is 1; any other value
        // skips it.
        if(data.licensedByUser && networkOpen==1) {
  
           if(data.userId==null || userId==null  || 
        		   !userId.equalsIgnoreCase(data.userId)) {  
  	          Logger.d("User ID don't match.", LicenseValidator.class);
	          return null;
           }
        }
        
        // Missing identifiers become "0", so the equals calls below never run on null.
        if(imei==null) {
        	imei="0";
        }
        
        if(iccid==null) {
        	iccid="0";
        }
 
        if(data.licensedByIMEI){
        	if(!imei.equals(data.imei)) {
      	        if (Logger.DEBUG) {
	              Logger.d("IMEI don't match.", LicenseValidator.class);
      	        }
		        return null;
        	}
        }
        
        
        if(data.licensedByIMSI){

        	if(!iccid.equals(data.iccid)) {
        		if (Logger.DEBUG) {
        			Logger.d("ICCID don't match.", LicenseValidator.class);
        		}
        		return null;
        	}
        	
        }
        
        
        // Dates are compared as yyyy-MM-dd strings in the response's time zone, with a fixed
        // default when none is given; in this format string order equals date order. A start after
        // today rejects, and a start equal to today passes.
        if (data.durationStart != null) {

        	final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            TimeZone tz = data.timezone;
          
            if (tz == null) {
            	tz = TimeZone.getTimeZone("Asia/Taipei");
            }
        	
            df.setTimeZone( tz );        	
        	final String local = df.format(new Date());
        
        	if(data.durationStart.compareTo(local) > 0){
        		
        		return null;
        	}
        	

        }
        
        // An end before today rejects; an end equal to today still passes, so both boundary days
        // are valid.
        if (data.durationEnd != null) {

        	final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            TimeZone tz = data.timezone;
          
            if (tz == null) {
            	tz = TimeZone.getTimeZone("Asia/Taipei");
            }
        	
            df.setTimeZone( tz );        	
        	final String local = df.format(new Date());
        
        	if(data.durationEnd.compareTo(local) < 0){
        		
        		return null;
        	}
        	

        }

        // Runs last; with no in-app purchase id it always succeeds.
        final boolean verifyInAppPurchase = verifyInAppPurchaseLicenses(data,
 	                            userId, imei, iccid, networkOpen);
        Logger.d("verifyInAppPurchase "+
        	( verifyInAppPurchase ? "success" : "fail"), getClass());
        
        if (!verifyInAppPurchase) {
        	return null; 
        }
        
        return data;
    }
    
    /**
     * Returns false for null input, an invalid key or a malformed signature; only a missing
     * algorithm throws.
     */
    private boolean verifySignature(final byte[] signature, final byte[] signedData) {
        if (signature == null || signedData == null)
            return false;
        
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(mPublicKey);
            sig.update(signedData);
            if (!sig.verify(signature)) {
                Logger.e("Signature verification failed.", Client.class);
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Logger.e("NoSuchAlgorithmException", Client.class);
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Logger.e("InvalidKeyException", Client.class);
        } catch (SignatureException e) {
            Logger.e("SignatureException", e, Client.class);
        }
        
        return false;
    }
    
    /**
     * With an id set, at least one entry must pass every check of its own; a null or empty list
     * rejects.
     */
    private boolean verifyInAppPurchaseLicenses(final SignedData d, final String userId, 
    		String imei, String iccid, int networkOpen) {
        if (mInAppPurchaseId == null) {
            return true;
        }
        
        final List<SignedData.AppSelfPurchaseLicense> aspLicenses = d.aspLicenses;
        if (aspLicenses == null || aspLicenses.size() == 0) {
            return false;
        }
        
        for (SignedData.AppSelfPurchaseLicense aspl : aspLicenses) {
            if (verifyInAppPurchaseLicense(d, aspl, userId, imei, iccid, networkOpen)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The identity must match first. The user id (only when networkOpen is 1), IMEI, ICCID and
     * version checks then compare against the response-level fields of d, not the entry; expiry is
     * checked last.
     */
    private boolean verifyInAppPurchaseLicense(final SignedData d, final SignedData.AppSelfPurchaseLicense aspl, 
    		final String userId, String imei, String iccid, int networkOpen) {
		Logger.d("verifyInAppPurchaseLicense...", getClass());
		Logger.d("aspl.verifyByUserId="+aspl.verifyByUserId, getClass());
		Logger.d("aspl.verifyByIMEI="+aspl.verifyByIMEI, getClass());
		Logger.d("aspl.verifyByICCID="+aspl.verifyByICCID, getClass());
		Logger.d("aspl.verifyByVersion="+aspl.verifyByVersion, getClass());
		Logger.d("aspl.verifyByExp="+aspl.verifyByExp, getClass());
        if (!mInAppPurchaseId.equals(aspl.identity)) {
            return false;
        }
        if(networkOpen==1 ) {
        	Logger.d("verifyByUserId...", getClass());
        	if (aspl.verifyByUserId && ( d.userId==null || userId==null ||
       		!userId.equalsIgnoreCase(d.userId))) {
	        	Logger.d("verifyByUserId Fail", getClass());        	
	        	return false;
        	}
        }

       if (aspl.verifyByIMEI) {

	       	if (!imei.equals(d.imei)) {
	        	Logger.d("verifyByIMEI Fail", getClass());        	
	       		return false;
	       	}
  	    }
    	    
        if (aspl.verifyByICCID ) { 

	       	if(!iccid.equals(d.iccid)) {
	        	Logger.d("verifyByICCID Fail", getClass());        	
	       		return false;
	       	}
        }

        
        if (aspl.verifyByVersion) {
        	// Compares the local version code string, which is "" when the package was not found,
        	// with the response's versionCode.
        	if (!mVersionCode.equals(d.versionCode)) {
	        	Logger.d("verifyByVersion Fail", getClass());        	
	        	return false;
        	}
        }
  
        // A missing exp or time zone counts as valid. Otherwise exp must be today or later in the
        // entry's own zone; no default zone is used here.
        if (aspl.verifyByExp) {

        	if(aspl.exp==null ) {     // valid
        		return true;
        	}
        	
        	if(aspl.timezone==null ) {
        		return true;
        	}
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            df.setTimeZone( aspl.timezone );        	
            final String local = df.format(new Date());

            if(aspl.exp.compareTo(local) >= 0){
        		
        		return true;
        	}
        	
            return false;
        }

       return true;
    }


}
