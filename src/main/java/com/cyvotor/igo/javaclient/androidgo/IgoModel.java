package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.androidgo.types.DateType;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.androidgo.types.TimeType;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/***************************************************
 * This is model binding between app and navigation 
 * engine. Look to the underlying value by calling
 * get() function.
 * <p/>
 * Model hierarchy is walkable by using specific 
 * getters.
 * <p/>
 * Modification of model values is done by calling
 * set() function.
 *
 ***************************************************/
public class IgoModel<T> {

	private final static String logname = "IgoModel";
	
	/**
	 * All individual types of model are handled in this template 
	 * class.
	 */


	/**
	 * viewer class callback class that receives updates
	 * that belong to particular model
	 */
	 public static abstract class IViewer<T> {
		public abstract void update(IgoModel<T> model);
		
		/**
		 * Not used by any code in this class.
		 */
		private int mHandle;
		public final void destroy() {
		}
	}
	
	String mModelPath;
	AndroidGo.ArgumentTypes mType;
	
	/**
	 * Model paths are built by concatenation, e.g. path "a" plus suffix ".b" gives "a.b". The type
	 * tells the core which value encoding to return.
	 */
	IgoModel(String modelPath, AndroidGo.ArgumentTypes type) {
		mModelPath = modelPath;
		mType = type;
	}
	
	@SuppressWarnings("unchecked")
	public T get() {
		T outValue = null;
		
		// Never try to query core with an unknown type
		if (mType != AndroidGo.ArgumentTypes.TYP_UNKNOWN) {			
			byte[] data = NNG.queryModelValue(this, mModelPath, (byte)mType.ordinal());
			
			// It wasn't possible to get !!
			if (data == null) {
				throw new RuntimeException(String.format("ERROR while getting value of model '%s'", mModelPath));
			}
			else {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				AndroidGoInputStream agis = new AndroidGoInputStream(bais);


				try {
					outValue = (T)agis.readSupportedObject().value;
				} catch (Exception e) {
					DebugLogger.D1(logname, String.format("ERROR while getting value of model '%s'", mModelPath), e);
				} finally {
					try {
						agis.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		return outValue;
	}
	
	/**
	 * Serialization and core errors are logged and swallowed, so the caller is never told that a
	 * set failed.
	 */
	public void set(T value) {
		ByteArrayOutputStreamDirect baos = new ByteArrayOutputStreamDirect();
		AndroidGoOutputStream agos = new AndroidGoOutputStream(baos);

		try {
			// A String for a text-string model goes in the text-string encoding of that type.
			agos.writeSupportedObject(mType == AndroidGo.ArgumentTypes.TYP_CSTRING && value instanceof String
					? new CString((String) value) : value);
			ByteArrayOutputStreamDirect.ByteArrayRegion data = baos.getBuffer();
			// Passes the backing array along with the valid size, because the array may be longer
			// than the data written.
			NNG.setModelValue(this, mModelPath, data.buffer, data.size);
		} catch (Exception e) {
			DebugLogger.D1(logname, String.format("ERROR while setting value of model '%s'", mModelPath), e);
		} finally {
			try {
				agos.close();
			} catch (IOException e) {
			}
		}
	}

	public void addViewer(IViewer<T> viewer) {
	}

	public void removeViewer(IViewer<T> viewer) {
	}

	public void clearViewers() {
	}
	
	/**
	 * The typed getters below each create a new, unshared model object with the combined path. No
	 * caching is done.
	 */
	public IgoModel<TimeType> getTimeModel(String modelSuffix) {
		return new IgoModel<TimeType>(mModelPath + modelSuffix, AndroidGo.ArgumentTypes.TYP_TIMETYPE); 
	}	
	
	public IgoModel<DateType> getDateModel(String modelSuffix) {
		return new IgoModel<DateType>(mModelPath + modelSuffix, AndroidGo.ArgumentTypes.TYP_DATETYPE);
	}
			
	public IgoModel<Integer> getIntModel(String modelSuffix) {
		return new IgoModel<Integer>(mModelPath + modelSuffix, AndroidGo.ArgumentTypes.TYP_INT);
	}
	
	public IgoModel<Double> getDoubleModel(String modelSuffix) {
		return new IgoModel<Double>(mModelPath + modelSuffix, AndroidGo.ArgumentTypes.TYP_DOUBLE);
	}	
	
	public IgoModel<String> getStringModel(String modelSuffix) {
		return new IgoModel<String>(mModelPath + modelSuffix, AndroidGo.ArgumentTypes.TYP_WSTRING);
	}
	
	public IgoModel<GCoor> getGcoorModel(String modelSuffix) {
		return new IgoModel<GCoor>(mModelPath + modelSuffix, AndroidGo.ArgumentTypes.TYP_GCOOR);
	}
	
	public IgoModel<Boolean> getBoolModel(String modelSuffix) {
		return new IgoModel<Boolean>(mModelPath + modelSuffix, AndroidGo.ArgumentTypes.TYP_BOOL);
	}
	
	public IgoModel<String> getCStringModel(String modelSuffix) {
		return new IgoModel<String>(mModelPath + modelSuffix, AndroidGo.ArgumentTypes.TYP_CSTRING);
	}
	
	public IgoModel<Long> getQwordModel(String modelSuffix) {
		return new IgoModel<Long>(mModelPath + modelSuffix, AndroidGo.ArgumentTypes.TYP_QWORD);
	}
	
	/**
	 * Static root object - that is something like "synonym to 
	 * all top model hierarchies" for factory methods
	 * like getTimeModel() etc..
	 */
	static public final IgoModel<?> ROOT_MODEL = new IgoModel<>("", AndroidGo.ArgumentTypes.TYP_UNKNOWN);
}
