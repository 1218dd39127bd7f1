/*
 * Drives the Android TextToSpeech engine. say() turns ESC-delimited item markup into
 * engine-specific text, queues it under the utterance id "requestId,engineIndex", and
 * onUtteranceCompleted hands the finished request id to NNG.TTS_Finished. create() builds the
 * engine and blocks until onInit has run. onInit picks an EngineSpecific subclass from the default
 * engine's package name, applies rate, pitch and locale stored earlier, and starts the voice data
 * check, whose result comes back through onActivityResult. The engine, strategy, readiness flag,
 * rate, pitch, locale and voice are kept under mTTSLock, while mInitDone and mInitDoneLock signal
 * that init has finished.
 */
package com.cyvotor.igo.javaclient.tts;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.activityresulthandler.TTSSupportedLangResultHandler;
import com.cyvotor.igo.javaclient.androidgo.IgoModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

final class TTSSpeakerImpl implements TTSSpeaker,
    TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

  private static final String logname = "TTSSpeakerImpl";

  /**
   * Built with new String, so this is a distinct object and not the interned literal, which other
   * code could lock on too.
   */
  private final String mTTSLock = new String("TTSLock");
  private /* GuardedBy("mTTSLock") */ TextToSpeech mTTSEngine = null;
  /**
   * Starts as the base strategy so that say() and stop() before onInit have an object to call.
   * onInit replaces it and destroy() sets it to null.
   */
  private /* GuardedBy("mTTSLock") */ EngineSpecific mSpecific = new EngineSpecific();
  private /* GuardedBy("mTTSLock") */ boolean mReadyToSpeak = false;
  /**
   * A rate and pitch of 1 mean the engine's defaults, and onInit pushes only values other than 1.
   * The setters store their value even before init so that onInit can apply it later.
   */
  private /* GuardedBy("mTTSLock") */ float mSpeechRate = 1;
  private /* GuardedBy("mTTSLock") */ float mPitch = 1;
  private /* GuardedBy("mTTSLock") */ Locale mLocale = null;
  private /* GuardedBy("mTTSLock") */ String mVoice = null;

  /**
   * Keys are three-letter codes that come in an item's "lang" attribute. The Parrot and Ivona
   * resolvers look them up to pick a locale.
   */
  private HashMap<String, Locale> iGOLocale = new HashMap<String, Locale>();
  /**
   * Keys are the ISO 639-2 terminology codes that Locale.getISO3Language returns, such as "deu".
   * Values are the bibliographic forms, such as "ger".
   */
  private HashMap<String,String> ISO639_2_to_2T = new HashMap<String,String>();
  private HashSet<Locale> mSupportedLocales = new HashSet<Locale>();
  /**
   * Request ids handed to the engine whose completion has not yet come back, in queue order. say()
   * appends, onUtteranceCompleted removes by value, and the SVox stop() drains the list from the
   * front.
   */
  private ArrayList<Integer> mCurrentRequestIds = new ArrayList<Integer>();

  private Object mInitDoneLock =  new Object();
  /**
   * Volatile so that the check in create() outside any lock sees the value that onInit wrote on
   * another thread.
   */
  private volatile boolean mInitDone = false;

  public TTSSpeakerImpl() {

    iGOLocale.put("ALB", new Locale("sq", "AL")); // shqiptar
    iGOLocale.put("ARA", new Locale("ar", "AE"));
    iGOLocale.put("AUS", new Locale("en", "AU"));
    iGOLocale.put("BEL", new Locale("be", "BY")); // Беларускі
    iGOLocale.put("BET", new Locale("be", "BY", "Latin")); // Biełaruskaja
    iGOLocale.put("BOS", new Locale("bs", "BA")); // Bosanski jezik
    iGOLocale.put("BRA", new Locale("pt", "BR"));
    iGOLocale.put("BUL", new Locale("bg", "BG"));
    iGOLocale.put("CAT", new Locale("ca", "AD")); // català
    iGOLocale.put("CHI", new Locale("zh", "CN")); // 中文
    iGOLocale.put("CHT", new Locale("zh", "CN")); // 中文
    iGOLocale.put("CRO", new Locale("hr", "HR")); // Hrvatski
    iGOLocale.put("CZE", new Locale("cs", "CZ")); // čeština
    iGOLocale.put("DAN", new Locale("da", "DK")); // dansk
    iGOLocale.put("DUT", new Locale("nl", "NL")); // Nederlands
    iGOLocale.put("DUZ", new Locale("nl", "ZA")); // Afrikaans
    iGOLocale.put("ENA", new Locale("en", "AU"));
    iGOLocale.put("ENG", new Locale("en", "GB"));
    iGOLocale.put("ENS", new Locale("en", "ZA"));
    iGOLocale.put("ENU", new Locale("en", "US"));
    iGOLocale.put("EST", new Locale("et", "EE")); // eesti
    iGOLocale.put("FIN", new Locale("fi", "FI"));
    iGOLocale.put("FRA", new Locale("fr", "FR"));
    iGOLocale.put("FRE", new Locale("fr", "FR"));
    iGOLocale.put("FSW", new Locale("sv", "SE")); // Finland-Swedish
    iGOLocale.put("GER", new Locale("de", "DE")); // Deutsch
    iGOLocale.put("GLE", new Locale("ga", "IE")); // Gaeilge
    iGOLocale.put("GRE", new Locale("el", "GR")); // Ελληνικά
    iGOLocale.put("GRL", new Locale("el", "GR", "Latin")); // Ellinika
    iGOLocale.put("HEB", new Locale("he", "IL"));
    iGOLocale.put("HUN", new Locale("hu", "HU"));
    iGOLocale.put("ICE", new Locale("is", "IS")); // Íslenska
    iGOLocale.put("IND", new Locale("hi", "IN"));
    iGOLocale.put("IRE", new Locale("ga", "IE")); // Gaeilge
    iGOLocale.put("ITA", new Locale("it", "IT")); // Italiano
    iGOLocale.put("JPN", new Locale("ja", "JP"));
    iGOLocale.put("KOR", new Locale("ko", "KR"));
    iGOLocale.put("LAT", new Locale("lv", "LV")); // latviešu valoda
    iGOLocale.put("MAY", new Locale("ms", "MY")); // bahasa Melayu
    iGOLocale.put("MLT", new Locale("mt", "MT")); // Malti
    iGOLocale.put("NED", new Locale("nl", "NL")); // Nederlands
    iGOLocale.put("NOR", new Locale("no", "NO")); // Norsk (bokmål / riksmål)
    iGOLocale.put("POB", new Locale("pt", "BR"));
    iGOLocale.put("POL", new Locale("pl", "PL"));
    iGOLocale.put("POR", new Locale("pt", "PT"));
    iGOLocale.put("ROM", new Locale("ro", "RO"));
    iGOLocale.put("RUL", new Locale("ru", "RU", "Latin"));
    iGOLocale.put("RUS", new Locale("ru", "RU"));
    iGOLocale.put("SEN", new Locale("en", "SG"));
    iGOLocale.put("SER", new Locale("sr", "RS")); // Cрпски
    iGOLocale.put("SLO", new Locale("sk", "SK")); // Slovenčina
    iGOLocale.put("SLV", new Locale("sl", "SI")); // Slovensko
    iGOLocale.put("SPA", new Locale("es", "ES"));
    iGOLocale.put("SWE", new Locale("sv", "SE")); // Svenska
    iGOLocale.put("THA", new Locale("th", "TH"));
    iGOLocale.put("THE", new Locale("en", "TH"));
    iGOLocale.put("TUR", new Locale("tr", "TR"));
    iGOLocale.put("UKR", new Locale("uk", "UA"));
    iGOLocale.put("URL", new Locale("uk", "UA", "Latin")); // ukrajins'kýj

    ISO639_2_to_2T.put("bod","tib");
    ISO639_2_to_2T.put("ces","cze");
    ISO639_2_to_2T.put("cym","wel");
    ISO639_2_to_2T.put("deu","ger");
    ISO639_2_to_2T.put("ell","gre");
    ISO639_2_to_2T.put("eus","baq");
    ISO639_2_to_2T.put("fas","per");
    ISO639_2_to_2T.put("fra","fre");
    ISO639_2_to_2T.put("hye","arm");
    ISO639_2_to_2T.put("isl","ice");
    ISO639_2_to_2T.put("kat","geo");
    ISO639_2_to_2T.put("mkd","mac");
    ISO639_2_to_2T.put("mri","mao");
    ISO639_2_to_2T.put("msa","may");
    ISO639_2_to_2T.put("mya","bur");
    ISO639_2_to_2T.put("nld","dut");
    ISO639_2_to_2T.put("ron","rum");
    ISO639_2_to_2T.put("slk","slo");
    ISO639_2_to_2T.put("sqi","alb");
    ISO639_2_to_2T.put("zho","chi");
  }

  /**
   * Every completed, skipped or cancelled request goes through here, so the native side learns
   * that the request id has finished.
   */
  private void reportCompletion(int requestId, int engineIndex) {
    DebugLogger.D5(logname, "calling TTS_Finished: "+requestId);
    NNG.TTS_Finished(requestId);
  }

  // Parses "name<ESC>key=value<ESC>key..." into a tag name and its attributes
  private String resolveTag(String s) {
    // Example: "item<ESC>a=2<ESC>ph=abc<ESC>ort=Main" gives name "item" and the map {a=2, ph=abc,
    // ort=Main}. A bare key such as "pause<ESC>long" maps "long" to "".
    HashMap<String,String> m = new HashMap<String,String>();
    int i = s.indexOf(27);
    int x;
    int e;
    if (i >= 0) {
      int k = i + 1;
      for ( ; ; ) {
        // A '=' only after the next ESC belongs to a later pair: this one is a flag.
        x = s.indexOf('=',k);
        e = s.indexOf(27,k);
        if ( x < 0 || (e >= 0 && e < x)) {
          if ( e >= 0) {
            m.put(s.substring(k,e), "");
            // k lands on the ESC, and the ++k at the end of the loop moves past it to the next
            // key.
            k = e;
          } else {
            m.put(s.substring(k), "");
            break;
          }
        } else {
          if ( (e=s.indexOf(27,x+1)) >= 0) {
            m.put(s.substring(k,x), s.substring(x+1,e));
            k = e;
          } else {
            m.put(s.substring(k,x), s.substring(x+1));
            break;
          }
        }
        ++k;
      }
      String name = s.substring(0,i);
      if ( name.equals("item") ) {
        DebugLogger.D5(logname, "resolveItem; a='"+m.get("a")+"', ph='"+m.get("ph")+"', ort='"+m.get("ort")+"'");
        // Only "item" goes to resolveItem. Every other name goes to resolveTag, and the base
        // version of that returns "", so such tags drop out of the spoken text.
        return mSpecific.resolveItem(m);
      } else {
        return mSpecific.resolveTag(name,m);
      }
    }
    // With no ESC the whole string is the tag name and the attribute map is empty.
    return mSpecific.resolveTag(s,m);
  }

  @Override
  public void create() {
    synchronized(mTTSLock) {
      // The engine is built only once. Later calls reuse it until destroy() sets it back to null.
      if (mTTSEngine == null) {
        DebugLogger.D5(logname, "create()");
        mTTSEngine = new TextToSpeech(Application.anApplication,this);
      }
    }
    // Fast path once onInit has signalled, so that say() does not take the wait lock on every
    // call.
    if (mInitDone) {
      return;
    }
    DebugLogger.D5(logname, "mInitDone.wait() start");
    // Loop guards against spurious wakeups; the flag is checked under the lock that onInit sets
    // it under, so its notify cannot come between the check and the wait. An interrupt leaves
    // early even though init may not have finished, so callers must still check mReadyToSpeak.
    synchronized (mInitDoneLock) {
      while ( ! mInitDone ) {
        try {
          mInitDoneLock.wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
          break;
        }
      }
    }
  }

  @Override
  public void destroy() {
    synchronized (mTTSLock) {
      DebugLogger.D5(logname, "destroy()");
      mReadyToSpeak = false;
      if (mSpecific != null) {
        // The strategy is stopped before shutdown so that queued speech is halted, and the SVox
        // variant also reports its pending ids as finished.
        mSpecific.stop();
        mSpecific = null;
      }
      if (mTTSEngine != null) {
        mTTSEngine.shutdown();
        mTTSEngine = null;
      }
    }
  }

  public int getVoiceVolume() {
    // say() divides this value by 255 to get the engine volume, so 255 gives 1.0. A value of 0 or
    // less makes say() skip speaking.
    int voiceVolume = IgoModel.ROOT_MODEL.getIntModel("sound.voice_volume").get().intValue();
    DebugLogger.D5(logname, "voiceVolume=" + String.valueOf(voiceVolume));
    return voiceVolume;
  }

  public String iso639_2_to_2T(String iso639_2) {
    // A null input returns null. A code with no entry comes back unchanged, so "deu" gives "ger"
    // and "eng" gives "eng".
    String iso639_2_T = null;
    if (iso639_2 != null) {
      iso639_2_T = iso639_2;
      String s = ISO639_2_to_2T.get(iso639_2);
      if(s!=null) {
        iso639_2_T = s;
      }
    }
    return iso639_2_T;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    DebugLogger.D3(logname, "onActivityResult; resultCode='" + String.valueOf(resultCode) + "'");
    // This is the request code of the voice data check. The result is used even when resultCode is
    // not CHECK_VOICE_DATA_PASS.
    if (requestCode == TTSSupportedLangResultHandler.REQUEST_CODE) {
      // The engine's list of voice strings, such as "eng-USA", each of which parseLocale turns
      // into a Locale.
      ArrayList<String> availableVoices = data.getStringArrayListExtra("availableVoices");
      if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
        DebugLogger.D3(logname, "chkdata failed " + String.valueOf(resultCode) + ", but anyway, supported=");
      }
      for (String code : availableVoices) {
        Locale locale = parseLocale(code);
        DebugLogger.D3(logname, "Supported locale; code='" + String.valueOf(code) + "'");
        mSupportedLocales.add(locale);
      }
      // A locale requested earlier is applied now through setLanguageAndVoice. Otherwise the
      // engine's current language, or failing that the device default, is recorded as the locale.
      if (mLocale != null) {
        setLanguageAndVoice(mLocale.toString(), mVoice);
      } else {
        mLocale = mTTSEngine.getLanguage();
        if (mLocale == null) {
          mLocale = Locale.getDefault();
        }
      }
      mReadyToSpeak = true;
    }
  }

  @Override
  public void onInit(int status) {
    DebugLogger.D3(logname, "TTS onInit: " + status);

    synchronized(mTTSLock) {

      if (status == TextToSpeech.SUCCESS) {

        // The package name of the default engine chooses which strategy formats items and handles
        // language and stop.
        String engine = mTTSEngine.getDefaultEngine();
        DebugLogger.D3(logname, "TTS onInit engine=" + engine);

        if (engine.startsWith("com.svox")) {
          mSpecific = new SVoxEngineSpecific();
        } else if ( engine.startsWith("com.ivona.tts") ) {
          mSpecific = new IvonaEngineSpecific();
        } else if ( engine.equals("com.parrot.hsti.tts") ) {
          mSpecific = new ParrotEngineSpecific();
        } else if ( engine.equals("edu.cmu.cs.speech.tts.flite") ) {
          mSpecific = new EngineSpecific();
        } else if ( engine.equals("com.samsung.SMT") ) {
          mSpecific = new EngineSpecific();
        } else if ( engine.equals("com.google.android.tts") ) {
          mSpecific = new EngineSpecific();
        } else {
          // Engines not named above get plain SSML phoneme markup with the "xsampa" alphabet.
          mSpecific = new SSMLEngineSpecific("xsampa");
        }

        // Carries over a locale requested before init; without one the default locale stays.
        if (mLocale != null) {
          // This sets only the strategy's own record of the locale. The engine's language is set
          // later, when onActivityResult calls setLanguageAndVoice.
          mSpecific.InitCurrentLocale(mLocale);
        }

        if (mSpeechRate!=1.0) {
          mTTSEngine.setSpeechRate(mSpeechRate);
        }
        if (mPitch!=1.0) {
          mTTSEngine.setPitch(mPitch);
        }

        // Needed so that utterances queued with an id report back to onUtteranceCompleted.
        mTTSEngine.setOnUtteranceCompletedListener(this);
        Intent intent = new Intent();
        intent.setPackage(engine);
        intent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
        // Emptied before the check so that the check result fills the set anew for this engine.
        mSupportedLocales.clear();
        final IgoActivity activity = Application.getIgoActivity();
        // Without an activity no check runs, so the supported set stays empty and onActivityResult
        // does not apply the stored locale.
        if (activity != null) {
          activity.startActivityForResult(intent, TTSSupportedLangResultHandler.REQUEST_CODE);
        }
        // Speech is allowed from this point, before the voice data check has answered.
        mReadyToSpeak = true;

      } else {

        mReadyToSpeak = false;
      }
    }

    // Set even when init failed, so threads blocked in create() are always released, all of them.
    synchronized (mInitDoneLock) {
      mInitDone = true;
      mInitDoneLock.notifyAll();
    }
  }

  @Override
  public void onUtteranceCompleted(String uttId) {
    DebugLogger.D5(logname, "onUtteranceCompleted: "+uttId);
    // utterance id is "<requestId>,<engineIndex>"
    int x = uttId.indexOf(',');
    // Example: "17,0" gives requestId 17 and engineIndex 0. An id without a comma makes substring
    // throw.
    int requestId = Integer.parseInt(uttId.substring(0, x));
    int engineIndex = Integer.parseInt(uttId.substring(x + 1));
    // The engine's thread calls this; say() adds to the list under the same lock.
    synchronized (mTTSLock) {
      if (mCurrentRequestIds.isEmpty()) {
        DebugLogger.D3(logname, "Completed utterance '"+uttId+"' but the request list is empty");
      } else if (mCurrentRequestIds.get(0).intValue() != requestId) {
        DebugLogger.D3(logname, "Completed utterance '"+uttId+"' is not at the front of the request list");
      }
      // The Integer argument selects remove(Object), which drops the first equal value. An int
      // would instead remove by position.
      if ( ! mCurrentRequestIds.remove(new Integer(requestId)) ) { // shouldn't happen
        DebugLogger.D3(logname, "Completed utterance '"+uttId+"' was not found in the request list");
      } else if (requestId >= 0) {
        reportCompletion(requestId, engineIndex);
      }
    }
  }

  public Locale parseLocale(String localeStr) {
    // Splits on '-' or '_'. For example, "eng-USA" gives Locale("eng","USA"), "de_DE_x" uses all
    // three parts, and any parts past the third are ignored.
    String[] locstr = localeStr.split("[-_]");
    Locale ret = null;
    switch (locstr.length) {
      case 0:
        // split returns an empty array only when the string is made up solely of separators, such
        // as "-", and then the whole string becomes the language.
        ret = new Locale(localeStr);
        break;
      case 1:
        ret = new Locale(locstr[0]);
        break;
      case 2:
        ret = new Locale(locstr[0], locstr[1]);
        break;
      default:
        ret = new Locale(locstr[0], locstr[1], locstr[2]);
        break;
    }
    return ret;
  }

  @Override
  public void say(final int requestId, String text) {
    DebugLogger.D5(logname, "say(" + requestId + ","+text.replace('\u001b', '^')+")");
    int itemEnd;
    synchronized (mTTSLock) {
      // If something outside this class changed the engine's language, the strategy's recorded
      // locale is restored before this text is spoken.
      mSpecific.setLanguageIfChangedByExternal(); // is there a better time than this?
    }

    // Blocks on the first call until onInit has run, so that the readiness check below reflects
    // the result of init.
    create();

    synchronized (mTTSLock) {

      // A request that is not ready or is muted is reported finished at once and never reaches the
      // engine, so the caller still gets its completion.
      if (!mReadyToSpeak || getVoiceVolume() <= 0) {
        DebugLogger.D5(logname, "skipping due to muted state: "+requestId+" text = '"+text+"'");
        reportCompletion(requestId, ServerRunner.getEngineIndex());
      } else {
        HashMap<String, String> p = new HashMap<String, String>();
        // KEY_PARAM_STREAM
        p.put("streamType", "" + Application.getSoundStream());
        // KEY_PARAM_UTTERANCE_ID
        p.put("utteranceId", requestId + "," + ServerRunner.getEngineIndex());
        // KEY_PARAM_VOLUME
        p.put("volume", "" + (getVoiceVolume() / 255f));
        String resolved = "";
        int n = 0;
        int m;

        // items are enclosed in "<ESC" ... "ESC>"
        while ((m = text.indexOf("<"+((char)27), n)) >= 0) {
          // Example: "Turn <ESC…ESC> now" appends "Turn ", resolves the part between "<ESC" and
          // "ESC>", moves n two characters past the closing ESC, and then appends " now" after the
          // loop.
          resolved += text.substring(n, m);
          if ( (itemEnd = text.indexOf(((char)27)+">", m)) < 0) {
            DebugLogger.D2(logname, "Missing end-of-item marker; '" + text + "'");
            // Leaving n at the opening marker makes the text from the marker onward, unresolved,
            // get appended after the loop.
            n = m;
            break;
          }
          n = itemEnd + 2;
          resolved += resolveTag(text.substring(m + 2, itemEnd));
        }
        resolved += text.substring(n);

        DebugLogger.D5(logname, "requestId: "+requestId+" text = '"+resolved+"'");

        // Added before speak() so that a fast completion callback finds the id already in the
        // list.
        mCurrentRequestIds.add(new Integer(requestId));

        // QUEUE_ADD
        mTTSEngine.speak(resolved, TextToSpeech.QUEUE_ADD, p);
      }
    }
  }

  @Override
  public boolean setLanguageAndVoice(String localeStr, String voice) {
    DebugLogger.D5(logname,"setLanguageAndVoice("+localeStr+","+voice+")");
    boolean allok = true;
    boolean deferred = false;
    synchronized (mTTSLock) {
      // Locale and voice are stored even when not ready, so that onInit and onActivityResult can
      // apply them later.
      mLocale = parseLocale(localeStr);
      mVoice = voice;
      if ( ! mReadyToSpeak ) {
        DebugLogger.D2(logname, "Deferring TTS language setting; locale='" + mLocale.toString() + "'");
        // A deferred request returns true without checking support, and create() then makes sure
        // the engine exists.
        deferred = true;
      } else {
        // LANG_AVAILABLE and the stronger levels are 0 or above. Missing data and unsupported
        // languages are negative.
        allok = (mSpecific.setLanguage(mLocale) >= 0);
        if (allok) {
          DebugLogger.D2(logname, "Setting TTS language; locale='" + mLocale.toString() + "'");
        } else {
          DebugLogger.D2(logname, "No TTS support for this language; locale='" + mLocale.toString() + "'");
        }
      }
    }
    if (deferred) {
      create();
    }
    return allok;
  }

  @Override
  public void setSampleRate(int rate) {
    DebugLogger.D5(logname,"setSampleRate("+rate+")");
    synchronized (mTTSLock) {
      // Example: 22050 gives a pitch of 2.0, 11025 gives 1.0, and 0 or less gives the default of
      // 1.
      float pitch = (rate>0) ? ((float)rate)/11025.0f : 1f;
      if (mReadyToSpeak && mPitch!=pitch) {
        // Pushed to the engine only when it is ready and the value has changed. Otherwise onInit
        // applies the stored value.
        mTTSEngine.setPitch(pitch);
      }
      mPitch = pitch;
    }
  }

  @Override
  public void setSpeed(int speed) {
    DebugLogger.D5(logname,"setSpeed("+speed+")");
    synchronized (mTTSLock) {
      // Example: 150 gives a rate of 1.5. A speed of 0 or less gives 0.01, the slowest rate used
      // here.
      float rate = (speed>0) ? ((float)speed)/100f : 0.01f;
      if (mReadyToSpeak && mSpeechRate!=rate) {
        mTTSEngine.setSpeechRate(rate);
      }
      mSpeechRate = rate;
    }
  }

  @Override
  public void stop() {
    synchronized (mTTSLock) {

      DebugLogger.D3(logname,"stop()");

      if (mSpecific != null) {
        // Goes through the strategy so that the SVox variant can also report its pending requests
        // as finished.
        mSpecific.stop();
      }
    }
  }

  @Override
  public boolean testLanguageAndVoice(String localeStr, String voice) {
    DebugLogger.D5(logname, "testLanguageAndVoice("+localeStr+","+voice+")");
    boolean allok = true;
    try {
      synchronized (mTTSLock) {
        // Before init, allok stays true, so any locale passes the test.
        if ( ! mReadyToSpeak ) {
          DebugLogger.D2(logname, "TTS language testing not yet available; locale='" + localeStr + "'");
        } else {
          Locale locale = parseLocale(localeStr);
          String iso3Lang = locale.getISO3Language();
          String iso3Cc = locale.getISO3Country();
          String variant = locale.getVariant();
          int supp;

          // Only a result below zero counts as unsupported. Every level from LANG_AVAILABLE up
          // passes.
          supp = mTTSEngine.isLanguageAvailable(locale);

          DebugLogger.D3(logname, "testLanguage('"+iso3Lang+"', '"+iso3Cc+"', '"+variant+"') = "+String.valueOf(supp));
          if (supp < 0) {
            DebugLogger.D2(logname, "No TTS support for this language; locale='" + locale.toString() + "'");
            allok = false;
          } else {
            DebugLogger.D2(logname, "Supported TTS language; locale='" + locale.toString() + "', level='" + String.valueOf(supp) + "'");
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      allok = false;
    }
    return allok;
  }

  /**
   * The phoneme alphabet comes from the item's "a" attribute. Language support is judged against
   * the device default locale without asking the engine.
   */
  class ParrotEngineSpecific extends EngineSpecific {
    /**
     * Indexed by the numeric "a" attribute, so 2 is the slot that is made language-specific in
     * resolveItem.
     */
    private final String[] alphabetName = new String[]{ // first element is used for unsupported or out of range alphabets
        "x-sampa" // default
        ,"x-sampa"
        ,"x-NT-sampa" // language specific
        ,"x-sampa"
        ,"x-sampa"
        ,"x-sampa"
        ,"x-sampa"
        ,"ipa"
    };

    @Override
    String resolveItem(HashMap<String, String> args) {

      String ph = args.get("ph");
      String text = args.get("ort");
      if (ph != null) { // if no 'ph' use just 'ort'

        // Escapes backslash and double quote so that the phoneme string stays inside the
        // double-quoted ph attribute.
        ph = ph.replace("\\","\\\\").replace("\"","\\\"");

        String a = args.get("a");
        // An "a" value that is not a number throws NumberFormatException out of resolveItem.
        int alphabet = (a == null) ? 0 : Integer.parseInt(a, 10); // default to x-sampa
        String alphabet_x;
        if (alphabet<0 || alphabet>=alphabetName.length) {
          alphabet = 0; // out of range falls back to the default element
          alphabet_x = alphabetName[alphabet];
        } else {
          switch (alphabet) {
            case 2:
              Locale locale;
              String lang = args.get("lang");
              if (lang != null) {
                locale = iGOLocale.get(lang);
              } else {
                locale = null;
              }
              if (locale != null) {
                // Example: lang "GER" maps to de_DE and gives "x-NT-sampa_de-DE". An unknown or
                // missing lang keeps the plain table entry.
                alphabet_x = "x-NT-sampa" + "_" + locale.getLanguage() + "-" + locale.getCountry();
              } else {
                alphabet_x = alphabetName[alphabet];
              }
              break;
            default:
              alphabet_x = alphabetName[alphabet];
              break;
          }
        }

        if (text != null) {
          // Example: ph "a:" with ort "Ab" and alphabet 0 gives <phoneme alphabet="x-sampa"
          // ph="a:">Ab</phoneme>.
          text = "<phoneme alphabet=\"" + alphabet_x + "\" ph=\"" + ph + "\">" + text + "</phoneme>";
        } else {
          text = "<phoneme alphabet=\"" + alphabet_x + "\" ph=\"" + ph + "\"/>";
        }

      } else {
        text = (text==null) ? "" : text;
      }

      return text;
    }

    @Override
    int setLanguage(Locale locale) {
      currentTTSLocale = locale;

      int ret;
      if (mTTSEngine == null) {
        ret = TextToSpeech.LANG_AVAILABLE;
      } else {
        Locale defLocale = Locale.getDefault();
        // only the device default locale is reported as supported
        if (defLocale.getISO3Language().equals(locale.getISO3Language())
            && defLocale.getISO3Country().equals(locale.getISO3Country())) {
          ret = TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
        } else {
          ret = TextToSpeech.LANG_NOT_SUPPORTED;
        }
      }
      return ret;
    }
  }

  class IvonaEngineSpecific extends EngineSpecific {

    /**
     * A null or empty otype leaves the text unwrapped.
     */
    String formatOrtho(String text, String otype) {
      String fmt;
      if (otype != null && ! otype.isEmpty()) {
        fmt = "<say-as interpret-as='" + otype + "'>" + text + "</say-as>";
      } else {
        fmt = text;
      }
      return fmt;
    }

    String formatOrtho(String text, String otype, String loose) {
      String fmt;
      // The format attribute is added only when loose is non-empty. Otherwise this falls back to
      // the two-argument form.
      if (loose != null && ! loose.isEmpty()) {
        fmt = "<say-as interpret-as='" + otype + "' format='" + loose + "'>" + text + "</say-as>";
      } else {
        fmt = formatOrtho(text, otype);
      }
      return fmt;
    }

    @Override
    String resolveItem(HashMap<String, String> args) {
      String text;

      String ph = args.get("ph");
      text = args.get("ort");
      String otype = args.get("otype");
      if (otype == null) {
        // So ort text without an otype is wrapped with interpret-as='address'.
        otype = "address"; // only if no explicit otype is given
      }

      String lang = args.get("lang");
      // An explicit lang picks from the iGO table, e.g. "GER" gives de-DE. Otherwise, or for a lang
      // not in the table, the engine's current locale is used.
      Locale locale = (lang!=null && iGOLocale.get(lang)!=null) ? iGOLocale.get(lang) : currentTTSLocale;

      if (ph != null) { // if no 'ph' use just 'ort'

        // The phoneme goes into a single-quoted attribute here, so apostrophes are replaced with
        // "_j" and cannot close it.
        ph = ph.replace("'","_j");

        String a = args.get("a");
        int alphabet = (a == null) ? 0 : Integer.parseInt(a, 10); // default to x-sampa
        String alphabet_x;
        switch (alphabet) {
          case 2: // x-NT-sampa
            // Example: locale de_DE gives "deu", which the table maps to "ger", giving
            // "nt-sampa-ger".
            alphabet_x = "nt-sampa-" + iso639_2_to_2T(locale.getISO3Language()); // language specific
            break;
          case 0:
          case 6:
            alphabet_x = "x-sampa";
            break;
          case 7:
            alphabet_x = "ipa";
            break;
          default:
            DebugLogger.D3(logname, "Unsupported alphabet: " + alphabet);
            alphabet_x = "x-sampa"; // x-sampa is a suitable default
            break;
        }

        if (text != null) {
          // The ort text is wrapped in say-as before being nested inside the phoneme element.
          text = formatOrtho(text, otype);
          text = "<phoneme alphabet=\"" + alphabet_x + "\" ph='" + ph + "'>" + text + "</phoneme>";
        } else {
          text = "<phoneme alphabet=\"" + alphabet_x + "\" ph='" + ph + "'/>";
        }

      } else {
        text = (text==null) ? "" : formatOrtho(text, otype);
      }

      return text;
    }
  }

  /**
   * Generic phoneme markup whose alphabet name is fixed when the object is built.
   */
  class SSMLEngineSpecific extends EngineSpecific {
    String alphabet;

    SSMLEngineSpecific(String alphabet) {
      this.alphabet = alphabet;
    }

    @Override
    String resolveItem(HashMap<String, String> args) {
      String text;
      {
        String ph = args.get("ph");
        text = args.get("ort");

        if (ph != null) { // if no 'ph' use just 'ort'
          ph = ph.replace("\\","\\\\").replace("\"","\\\"");
          if (text != null) {
            text = "<phoneme alphabet=\"" + alphabet + "\" ph=\"" + ph + "\">" + text + "</phoneme>";
          } else {
            text = "<phoneme alphabet=\"" + alphabet + "\" ph=\"" + ph + "\"/>";
          }
        } else {
          text = (text==null) ? "" : text;
        }

      }
      return text;
    }
  }

  /**
   * Same markup as the SSML strategy, but stopping also flushes the pending request list.
   */
  class SVoxEngineSpecific extends SSMLEngineSpecific {
    SVoxEngineSpecific() {
      super("xsampa");
    }

    @Override
    int stop() {
      // Drains from the front, reporting each id as finished, so that callers waiting on cancelled
      // requests are released. This runs under mTTSLock through stop() and destroy().
      while ( ! mCurrentRequestIds.isEmpty() ) {
        int requestId = mCurrentRequestIds.remove(0);
        DebugLogger.D5(logname, "Cancelling request '" + String.valueOf(requestId) + "'");
        reportCompletion(requestId, ServerRunner.getEngineIndex());
      }
      return super.stop();
    }
  }

  class EngineSpecific {

    /**
     * The locale this strategy last set or was told about. setLanguageIfChangedByExternal compares
     * the engine's language against it.
     */
    Locale currentTTSLocale = Locale.getDefault();

    void InitCurrentLocale(Locale locale) {
      currentTTSLocale = locale;
    }

    String resolveItem(HashMap<String, String> args) {
      String text = args.get("ort");
      return (text==null) ? "" : text;
    }

    String resolveTag(String markupTag, HashMap<String, String> attr) {
      // Tags other than "item" produce no spoken text.
      return "";
    }

    int setLanguage(Locale locale) {
      int ret;
      if (mTTSEngine == null) {
        // With no engine yet the result is LANG_AVAILABLE, which is 0, so setLanguageAndVoice
        // counts it as success.
        ret = TextToSpeech.LANG_AVAILABLE;
      } else {
        ret = mTTSEngine.setLanguage(locale);
        // Records the language the engine reports after the call, which may differ from the one
        // requested.
        this.currentTTSLocale = mTTSEngine.getLanguage();
        DebugLogger.D3(logname, "setLanguage('"+locale.toString()+"') = "+String.valueOf(ret));
      }
      return ret;
    }

    void setLanguageIfChangedByExternal() {
      if (mTTSEngine == null) {
        return;
      }
      Locale locale = mTTSEngine.getLanguage();
      // Any difference, including the engine reporting no language, leads to a call that sets the
      // language again.
      if ( this.currentTTSLocale.equals(locale) ) {
        DebugLogger.D5(logname, "setLanguageIfChangedByExternal() no need to do anything");
      } else {
        setLanguage(this.currentTTSLocale);
        DebugLogger.D3(logname, "setLanguageIfChangedByExternal() language set to "+this.currentTTSLocale.toString());
      }
    }

    int stop() {
      int ret;
      if (mTTSEngine == null) {
        // With no engine there is nothing to stop, so the call reports success.
        ret = TextToSpeech.SUCCESS;
      } else {
        ret = mTTSEngine.stop();
      }
      return ret;
    }
  }
}
