package com.cyvotor.igo.javaclient.locking;

/**
 * The ManufacturerIDProvider holds the manufacturer id used by the locking
 * interface.
 */
public class ManufacturerIDProvider {
   
   /**
    * Singleton mechanism
    */
   
   static ManufacturerIDProvider mInstance = null;
   
   /**
    * Lazily creates the single instance on first call; there is no synchronization, so first calls
    * from two threads could each create one.
    */
   public static ManufacturerIDProvider getInstace() {
      
      if (mInstance == null) {
         mInstance = new ManufacturerIDProvider();
      }
      
      return mInstance;
   }
   
   /**
    * The ID itself
    */
   private String mID = null;

	/**
	 * Singleton: Do not instantiate from outside this class
	 */
	private ManufacturerIDProvider() {
	   
	}
	
	/**
	 * Return the ID as string
	 * @return String containing ID
	 */
	public String getID() {
	   // Null until setID is called.
	   return mID;
	}
	
	/**
	 * Check if currently initialized ID is valid
	 * @return true if ID is valid, otherwise it returns false
	 */
	public boolean isValid() {
	   // Both null and the empty string count as invalid.
	   boolean ret = mID != null && mID.length() != 0;
	   return ret;
	}
	
	
   /**
    * Set locking ID
    * @param id the new ID
    */
   public void setID(String id) {
      // Any value is stored as given, including null or empty, which makes isValid return false.
      mID = id;
   }
}
