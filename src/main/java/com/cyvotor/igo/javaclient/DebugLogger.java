package com.cyvotor.igo.javaclient;

import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class is a convenience wrapper around the Android logger.
 * It allows to select a global log output level, and will filter
 * out all messages over this limit.
 * 
 * Recognized levels, in order, are D1 to D5. D1 is the lowest level, D5
 * is the highest. Calling a method lower level than the current selected
 * level will lead to the actual writing of the log message, while calling
 * a method with higher level will make the method return immediately.
 */
public class DebugLogger
{
	private static final String mLogname = "DebugLogger";

	private static final Charset mCharset = Charset.forName("UTF-8");

	/**
	 * A separate String instance, not the interned "DFile" literal, so no other code locking on
	 * that literal can share this monitor.
	 */
	private static final String mDFileLock = new String("DFile");

	private static Thread mDFileThread = null;

	private static RandomAccessFile mDFileHandler = null;

	/**
	 * Pending file writes when a file delay is configured; only the logger thread takes from it.
	 */
	private static final BlockingQueue<Runnable> mDFileQueue = new LinkedBlockingQueue<Runnable>();

	private static boolean mIsFileLoggingInitialized = false;

	private static boolean mIsFileLoggingEnabled = false;

	private static String mLogFilePath = null;

	private static String mLogFileName = null;

	private static String mLogFileExtension = null;

	private static int mLogFileIndex = 1;

	private static SimpleDateFormat mLogTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS ", Locale.US);

	/** D is the standard method for debug logging
	 * 
	 * Level D1 is the lowest level, only important error stuff goes through here.
	 *
	 * @param tag tag to used in the debug output
	 * @param txt text to display
	 */
	private static void D(final DebugLevel logLevel, final String tag, final String txt, final Throwable ex)
	{
		if (logLevel != DebugLevel.DISABLED)
		{
			if (Config.logcat_file != null)
			{
				// File logging is set up lazily on the first log call once a log file is
				// configured; reset() clears this flag so the next call reads the configuration
				// again.
				if (mIsFileLoggingInitialized == false)
				{
					init();
				}
			}

			// The level filter and fallback are applied here, not in the D1..D5 wrappers.
			logLevel.writeUsingLevels(tag, txt, ex);
		}
	}

	/**
	 * D1 use only for exception logging or other serious matters
	 *
	 * @param tag tag to used in the debug output
	 * @param txt text to display
	 */
	public static void D1(final String tag, final String txt, final Throwable ex)
	{
		D(DebugLevel.D1, tag, txt, ex);
	}

	/**
	 * D2 use for serious warnings
	 *
	 * @param tag tag to used in the debug output
	 * @param txt text to display
	 */
	public static void D2(final String tag, final String txt)
	{
		D(DebugLevel.D2, tag, txt, null);
	}

	public static void D2(final String tag, final String txt, final Throwable ex)
	{
		D(DebugLevel.D2, tag, txt, ex);
	}

	/**
	 * D3 use for non-spammy messages
	 *
	 * @param tag tag to used in the debug output
	 * @param txt text to display
	 */
	public static void D3(final String tag, final String txt)
	{
		D(DebugLevel.D3, tag, txt, null);
	}

	/**
	 * D4 use for spammy messages
	 *
	 * @param tag tag to used in the debug output
	 * @param txt text to display
	 */
	public static void D4(final String tag, final String txt)
	{
		D(DebugLevel.D4, tag, txt, null);
	}

	/**
	 * D5 use for spammy messages
	 *
	 * @param tag tag to used in the debug output
	 * @param txt text to display
	 */
	public static void D5(final String tag, final String txt)
	{
		D(DebugLevel.D5, tag, txt, null);
	}

	/**
	 * Writes a line to the log file, directly or through the logger thread
	 * when a file delay is configured.
	 * 
	 * <b>Never</b> call this method directly! Wrap it with D* calls only!
	 * 
	 * @param decoratedTxt string to output
	 */
	private static void DFile(final char ch, final String decoratedTxt, final Throwable ex)
	{
		// Line layout is level char, '/', tag, pid, then the text, e.g. 'W' gives "W/" + tag + pid
		// + text.
		final String str =
				new StringBuilder(132)
					.append(ch)
					.append('/')
					.append(Config.logcat_tag)
					.append(Config.logcat_pid)
					.append(decoratedTxt).toString();

		// With a positive delay, writes are queued and the logger thread is started on the first
		// delayed write; otherwise the caller writes synchronously.
		if (Config.logcat_file_delay > 0)
		{
			synchronized (mDFileLock)
			{
				if (mDFileThread == null)
				{
					mDFileThread =
							new Thread(new DFileThreadRunnable(), "loggerThread");

					mDFileThread.start();
				}

				try
				{
					mDFileQueue.put(new Runnable()
					{
						public void run()
						{
							DFile_body(str, ex);
						}
					});

					// The logger thread waits only after finding the queue empty, so a wake-up is
					// needed only when the queue goes from empty to one item; both sides hold
					// mDFileLock.
					if (mDFileQueue.size() == 1)
					{
						mDFileLock.notify();
					}
				}
				catch (final InterruptedException e)
				{
					// put() only throws for an interrupt that was already set: the line is
					// written here, and the caller keeps its interrupt.
					Thread.currentThread().interrupt();
					DFile_body(str, ex);
				}
			}
		}
		else
		{
			DFile_body(str, ex);
		}
	}

	private static void DFile_body(final String str, final Throwable ex)
	{
		// Also entered from the logger thread while it already holds this lock, which works
		// because monitors are reentrant.
		synchronized (mDFileLock)
		{
			try
			{
				String fileToOpen = null;
				boolean openNew = false;
				boolean repeatedLogging = false;

				// open the log handler if it is not open already
				if (mDFileHandler == null)
				{
					openNew = true;
				}

				// only do repeated file rotation if configured to use more than one file
				// and the file size is a positive number
				if (Config.getInt("android", "logcat_max_file_count", 0) > 1
					&& Config.getInt("android", "logcat_max_file_size_in_kilobytes", 0) > 0)
				{
					repeatedLogging = true;
				}

				// The limit is in kilobytes; 1024L keeps the product in long, e.g. 512 gives
				// 524288 bytes.
				if (openNew
					|| (repeatedLogging && mDFileHandler.getFilePointer() >= Config.getInt("android", "logcat_max_file_size_in_kilobytes", 0) * 1024L))
				{
					// select the proper file name
					if (repeatedLogging)
					{
						// In rotation mode the base name has no extension, so the index can go
						// before it.
						fileToOpen = mLogFileName;
					}
					else
					{
						fileToOpen = mLogFilePath;
					}

					// in repeated logging mode select next file name
					if (repeatedLogging)
					{

						// Indexes cycle 1..max file count and index 1 has no number, e.g. count 3
						// and "log.txt" give log.txt, log2.txt, log3.txt, then log.txt again.
						if (mLogFileIndex > Config.getInt("android", "logcat_max_file_count", 0))
						{
							mLogFileIndex = 1;
						}

						if (mLogFileIndex != 1)
						{
							fileToOpen += String.valueOf(mLogFileIndex);
						}

						++mLogFileIndex;
					}

					if (repeatedLogging && mLogFileExtension.length() > 0)
					{
						fileToOpen += mLogFileExtension;
					}

					// optimistic close
					if (!openNew)
					{
						// The old file is closed before the handler is replaced.
						mDFileHandler.close();
					}

					// create stream handler
					mDFileHandler = new RandomAccessFile(fileToOpen, "rw");

					// if we are performing repeated logging then clear the file each time, this
					// means that we overwrite the oldest file.
					if (!repeatedLogging)
					{
						// Single-file mode appends to what the file already holds.
						mDFileHandler.seek(mDFileHandler.length());
					}
					else
					{
						// clear the file contents
						mDFileHandler.setLength(0);
					}

					if (openNew)
					{
						// time stamp log start
						final String label =
								"\n================= [Log started at "
										+ (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US))
												.format(new Date())
										+ "] =================\n";
						mDFileHandler.write(label.getBytes(mCharset));
					}
					else if (repeatedLogging)
					{
						// time stamp log start
						final String label =
								"\n================= [Last modified at "
										+ (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US))
												.format(new Date())
										+ "] =================\n";
						mDFileHandler.write(label.getBytes(mCharset));
					}

					// write sentinel info only if we're using repeated logging
					if (repeatedLogging)
					{
						// A failure to read the sentinel info is written into the file and does
						// not stop the message write.
						try
						{
							final String sentinelString =
									Application.getSentinelInfo();

							mDFileHandler.write(sentinelString.getBytes(mCharset));
						}
						catch (final Exception sentinelEx)
						{
							mDFileHandler.write(("Error reading sentinel resource: " + sentinelEx + "\n").getBytes(mCharset));
						}
					}
				}

				// write the message
				if (str.endsWith("\n"))
				{
					mDFileHandler.write(str.getBytes(mCharset));
				}
				else
				{
					mDFileHandler.write((str + "\n").getBytes(mCharset));
				}

				// write exception stack trace if any
				if (ex != null)
				{
					final StringWriter sw = new StringWriter();
					final PrintWriter pw = new PrintWriter(sw);
					ex.printStackTrace(pw);
					pw.flush();
					mDFileHandler.write((sw.toString() + "\n")
							.getBytes(mCharset));
				}
			}
			catch (final Exception e)
			{
				// Any write failure closes the log; with the handler null, the next write opens
				// the file again.
				Log.e("iGO.DebugLogger", e.getMessage());

				try
				{
					closeLog();
				}
				catch (final Exception ee)
				{
					Log.e("iGO.DebugLogger", ee.getMessage());
				}
			}
		}
	}

	/**
	 * DIGO logs with the level configured by logcat_oslevel, using the "iGO" tag.
	 *
	 * Nothing is logged if that level is unknown or disabled.
	 *
	 * @param txt text to display
	 */
	public static void DIGO(final String txt)
	{
		// Uses logcat_oslevel directly, skipping the logcat_level filter and the fallback chain;
		// unknown numbers give null.
		final DebugLevel logLevel = DebugLevel.of(Config.logcat_oslevel);

		if (logLevel != null && logLevel != DebugLevel.DISABLED)
		{
			if (Config.logcat_file != null)
			{
				if (mIsFileLoggingInitialized == false)
				{
					init();
				}
			}

			logLevel.write("iGO", txt, null);
		}
	}

	/**
	 * Close any open file I/O objects.
	 *
	 */
	public static void closeLog()
	{
		// Interrupting ends the logger thread's sleep or wait and its loop; queued writes stay in
		// the queue for the next thread started by DFile.
		if (mDFileThread != null)
		{
			try
			{
				mDFileThread.interrupt();
				mDFileThread = null;
			}
			catch (final Exception ex)
			{
				Log.e("iGO.DebugLogger", ex.getMessage());
			}
		}

		RandomAccessFile tmpDFileHandler;

		// The handler is detached under the lock and closed outside it.
		synchronized (mDFileLock)
		{
			tmpDFileHandler = mDFileHandler;
			mDFileHandler = null;
		}

		if (tmpDFileHandler != null)
		{
			try
			{
				tmpDFileHandler.close();
			}
			catch (final Exception ex)
			{
				Log.e("iGO.DebugLogger", ex.getMessage());
			}
		}

		mLogTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS ", Locale.US);
	}

	private static void init()
	{
		// if log file trigger is defined but the file does not exists log file is not initialized
		final String triggerFile =
				Config.getString("android", "logcat_file_trigger", null);

		// A missing trigger file turns file logging off and clears logcat_file, so init is not
		// retried unless logcat_file is set again.
		if (triggerFile != null)
		{
			final String triggerPath = Config.translatePath(triggerFile);
			if (new File(triggerPath).exists() == false)
			{
				Config.logcat_file = null;
				mIsFileLoggingInitialized = true;
				mIsFileLoggingEnabled = false;
				return;
			}
		}

		mLogFilePath = Config.translatePath(Config.logcat_file);

		final int lastSlash = mLogFilePath.lastIndexOf('/');
		final int lastDot = mLogFilePath.lastIndexOf('.');

		// An extension is split off only when the last dot follows the last slash and is not the
		// first character of the name. "/sd/log.txt" gives "/sd/log" and ".txt"; "/sd/.log" and
		// "/a.b/log" get none.
		if (lastDot > lastSlash + 1)
		{
			mLogFileExtension =
					mLogFilePath.substring(lastDot, mLogFilePath.length());

			mLogFileName = mLogFilePath.substring(0, lastDot);
		}
		else
		{
			mLogFileExtension = "";
			mLogFileName = mLogFilePath;
		}

		mIsFileLoggingInitialized = true;
		mIsFileLoggingEnabled = true;
	}

	public static void reset()
	{
		mIsFileLoggingInitialized = false;
	}

	/**
	 * Each level has a file level character, a numeric level and a lower level to fall back to.
	 */
	private enum DebugLevel
	{
		/**
		 * Registered under number 0, so of(0) returns DISABLED.
		 */
		DISABLED('D')
		{
			@Override
			void writeLogcat(final String message, final Throwable ex) { }
		},
		D1('E', 1)
		{
			@Override
			void writeLogcat(final String message, final Throwable ex)
			{
				Log.e(Config.logcat_tag, message, ex);
			}
		},
		D2('E', 2, D1)
		{
			@Override
			void writeLogcat(final String message, final Throwable ex)
			{
				Log.e(Config.logcat_tag, message, ex);
			}
		},
		D3('W', 3, D2)
		{
			@Override
			void writeLogcat(final String message, final Throwable ex)
			{
				Log.w(Config.logcat_tag, message, ex);
			}
		},
		D4('I', 4, D3)
		{
			@Override
			void writeLogcat(final String message, final Throwable ex)
			{
				Log.i(Config.logcat_tag, message, ex);
			}
		},
		D5('D', 5, D4)
		{
			@Override
			void writeLogcat(final String message, final Throwable ex)
			{
				Log.d(Config.logcat_tag, message, ex);
			}
		};

		abstract void writeLogcat(final String txt, final Throwable ex);

		private final char fileLevel;
		private final int logcatLevel;
		private final DebugLevel fallback;

		static String decorateMessage(final String tag, final String txt)
		{
			StringBuilder message = new StringBuilder(tag.length() + txt.length() + 10);

			if (Config.logcat_thread)
			{
				message.append("(th=")
					.append(NNGThread.getCurrentThreadId())
					.append(") ");
			}

			message.append(tag)
				.append(':')
				.append(txt);

			return message.toString();
		}

		static String decorateMessageWithTime(final String txt)
		{
			if (Config.logcat_date)
			{
				// The formatter is not thread-safe, and threads log at the same time.
				final SimpleDateFormat format = mLogTimeFormat;
				synchronized (format)
				{
					return format.format(new Date()) + txt;
				}
			}
			else
			{
				return txt;
			}
		}

		DebugLevel(final char fileLevel, final int logcatLevel, final DebugLevel fallback)
		{
			this.fileLevel = fileLevel;
			this.logcatLevel = logcatLevel;
			this.fallback = fallback;
			// Enum constructors cannot use the enum's own static fields, which are set after the
			// constants. The nested holder class is initialized on first access, so this call
			// works.
			StaticHolder.levelMapping.put(logcatLevel, this);
		}

		DebugLevel(final char fileLevel, final int logcatLevel)
		{
			this(fileLevel, logcatLevel, null);
		}

		DebugLevel(final char fileLevel)
		{
			this(fileLevel, 0);
		}

		static DebugLevel of(final int logcatLevel)
		{
			return StaticHolder.levelMapping.get(logcatLevel);
		}

		void write(final String tag, final String txt, final Throwable ex)
		{
			writeLogcat(decorateMessage(tag, txt), ex);

			if (mIsFileLoggingEnabled)
			{
				// The file line gets the optional time before the same text as the logcat line.
				writeFile(decorateMessageWithTime(decorateMessage(tag, txt)), ex);
			}
		}

		void writeFile(final String decoratedTxt, final Throwable ex)
		{
			DFile(fileLevel, decoratedTxt, ex);
		}

		/**
		 * A message passes only when logcat_level is at least its number. It then steps down
		 * through the fallbacks until its number is not above logcat_oslevel, or D1 is reached;
		 * e.g. D4 with oslevel 2 is written as D2 (Log.e, file char 'E').
		 */
		void writeUsingLevels(final String tag, final String txt, final Throwable ex)
		{
			DebugLevel lv = this;

			if (Config.logcat_level >= logcatLevel)
			{
				while(Config.logcat_oslevel < lv.logcatLevel && lv.fallback != null)
				{
					lv = lv.fallback;
				}

				lv.write(tag, txt, ex);
			}
		}

		private static class StaticHolder
		{
			static SparseArray<DebugLevel> levelMapping = new SparseArray<DebugLevel>();
		}
	};

	/**
	 * Sleeps the configured delay before each queued write, so at most one line is written per
	 * delay, e.g. about 10 lines per second at 100 ms.
	 */
	private static final class DFileThreadRunnable implements Runnable
	{
		public void run()
		{
			boolean stop = false;

			while (stop == false)
			{
				try
				{
					Thread.sleep(Config.logcat_file_delay);

					synchronized (mDFileLock)
					{
						if (mDFileQueue.size() == 0)
						{
							mDFileLock.wait();
						}

						// The write runs while mDFileLock is held, so it cannot interleave with
						// direct writes.
						mDFileQueue.take().run();
					}
				}
				catch (final InterruptedException e)
				{
					stop = true;
				}
			}
		}
	}
}
