/*
 * Measures memory from the ActivityManager, this process's Debug.MemoryInfo and the Linux
 * /proc/meminfo file, converting figures to MB. getMemoryInfo compares the process's PSS and Java
 * heap against caller-given ratios. outputMemoryinfo logs a row of figures, allocates another
 * block and repeats until an allocation or call fails. Both need a live activity from
 * ActivityUtility; without one they return an all-zero MemoryData or log nothing. getMemoryTotals
 * parses /proc/meminfo through matchText and extractMemValue, which scan raw bytes rather than
 * decoded text.
 */
package com.renralia.vcode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.os.Debug;

import com.renralia.util.log.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MemoryPlugin {
    /**
     * The long and float copies make the divisions below use long or float arithmetic instead of
     * int.
     */
    private final static int MB = 1024 * 1024; // 1MB
    private final static long MB_L = 1024 * 1024; // 1MB

    private final static int KB = 1024; // 1KB
    private final static long KB_L = 1024; // 1KB
    private final static float KB_F = 1024f; // 1KB

	/**
	 * Figures from /proc/meminfo in MB; a field whose line is not reached stays 0.
	 */
	public class MemoryTotals {
		public float activeTotal;
		public float inActiveTotal;
		public float memCache;
		public float memSwapCache;
		public float memFree;
		public float memTotal;
	}
	
	/**
	 * totalUse, threshold and the vm fields are in MB; a MemoryData returned early has every field
	 * 0 or false.
	 */
	public class MemoryData {
		public float totalUse;
		public float threshold;
		public float vmMemoryTotal;
		public float vmMemoryKeep;
		public boolean isMemoryOver;
		public boolean isVmOver;
	}
	
	public MemoryData getMemoryInfo(int bufferSize, float useRatio, float vmRatio) {

		Activity activity = ActivityUtility.getCurrentActivity();

		if (activity == null) {
			return new MemoryData();
		}

		ActivityManager am = null;

		try {
			am = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);
		} catch(Exception e) {
		}
		
		if (am == null) {
		    return new MemoryData();
		}

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);

		int[] pids = new int[]{ android.os.Process.myPid() };

		Debug.MemoryInfo[] dmi = am.getProcessMemoryInfo(pids);
		
		MemoryTotals totals = getMemoryTotals();
		
		MemoryData mdata = new MemoryData();

		// getTotalPss reports kB, so dividing by 1024 gives MB, e.g. 153600 kB gives 150.0.
		mdata.totalUse = dmi[0].getTotalPss() / KB_F;
		
		// bufferSize is subtracted as MB: with memTotal 2000, useRatio 0.5 and bufferSize 100 the
		// threshold is 900, so a totalUse of 950 sets isMemoryOver.
		mdata.threshold = totals.memTotal * useRatio - bufferSize;
		
		mdata.isMemoryOver = mdata.totalUse > mdata.threshold;
		
		// maxMemory is the heap ceiling in bytes; long division by 1024 followed by float division
		// gives MB, e.g. 268435456 bytes gives 256.0.
		mdata.vmMemoryTotal = Runtime.getRuntime().maxMemory() / KB_L / KB_F;
		
		mdata.vmMemoryKeep = Runtime.getRuntime().totalMemory() / KB_L / KB_F;
		
		// totalMemory is the heap the VM currently reserves; e.g. 192 of 256 MB is 0.75, which
		// exceeds a vmRatio of 0.7.
		mdata.isVmOver = mdata.vmMemoryKeep / mdata.vmMemoryTotal > vmRatio;
		
		return mdata;
	}
	
	public MemoryTotals getMemoryTotals() {
		MemoryTotals totals = new MemoryTotals();
		
		// Only the bytes returned by one read into this 1024-byte buffer are scanned.
		byte[] buffer = new byte[KB];

		float memFree = 0;
		float memActive = 0;
		float memInactive = 0;
	    float memCache = 0;
	    float memSwapCache = 0;
	    float memTotal = 0;

		try {
			FileInputStream is = new FileInputStream ("/proc/meminfo");

			int len = is.read(buffer);
			is.close();

			int i = 0;
			
			// Scanning stops once MemFree, Active and Inactive are all nonzero, so Cached,
			// SwapCached and MemTotal are set only when their lines come before that point.
			while (i < len && (memFree == 0 || memActive == 0 || memInactive == 0)) {
				
				// Each key is tried at the start of a line; the index moves past the key name and
				// extractMemValue reads the first number after it.
				if (matchText(buffer, i, "MemFree")) {
					i += 7;
					memFree = extractMemValue(buffer, i);
				} else if (matchText(buffer, i, "Active")) {
					i+= 6;
					memActive = extractMemValue(buffer, i);
				} else if (matchText(buffer, i, "Inactive")) {
					i+= 8;
					memInactive = extractMemValue(buffer, i);
				} else if (matchText(buffer, i, "Cached")) {
					i+= 6;
					memCache = extractMemValue(buffer, i);
				} else if (matchText(buffer, i, "SwapCached")) {
					i+= 10;
					memSwapCache = extractMemValue(buffer, i);
				} else if (matchText(buffer, i, "MemTotal")) {
					i+= 8;
					memTotal = extractMemValue(buffer, i);
				}

				// skip to the end of the line
				while (i < buffer.length && buffer[i] != '\n') {
					i++;
				}

				// Steps past the newline so the next pass starts at the first byte of the next
				// line.
				i++;
			}

			// The kernel reports these in kB; dividing by 1024 gives MB, e.g. "MemTotal: 2048000
			// kB" gives 2000.0.
			totals.activeTotal = memActive / KB_F;
			totals.inActiveTotal = memInactive / KB_F;
			totals.memFree = memFree / KB_F;
			totals.memCache = memCache / KB_F;
			totals.memSwapCache = memSwapCache / KB_F;
			totals.memTotal = memTotal / KB_F;
			
		} catch (FileNotFoundException e) {
			// On a read failure every field of totals stays 0.
			Logger.debug("getMemoryTotals", e.getMessage());
		} catch (IOException e) {
			Logger.debug("getMemoryTotals", e.getMessage());
		}

		return totals;
		
    }
	
	private static boolean matchText(byte[] buffer, int index, String text) {
		int length = text.length();
		// The strict bound also rejects a match that would end exactly at the buffer end; bytes
		// are compared with chars, which matches for the ASCII keys used here.
		if (index + length < buffer.length) {
			for (int i=0; i<length; i++) {
				if (buffer[index + i] != text.charAt(i)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
    private static float extractMemValue(byte[] buffer, int index) {
        float rv = 0;
        
        // Skips non-digits such as the colon and spaces, reads the first run of digits and stops
        // there or at the line end; e.g. ":   2048000 kB" gives 2048000, and a line with no digits
        // gives 0.
        while (index < buffer.length && buffer[index] != '\n') {
        	
            if (buffer[index] >= '0' && buffer[index] <= '9') {
            	int start = index;
            	index++;
            	while (index < buffer.length && buffer[index] >= '0'
            							&& buffer[index] <= '9') {
            		index++;
            	}
                String str = new String(buffer, start, index - start);
                try {
                    rv = Float.parseFloat(str);
                } catch (NumberFormatException ex) {
                }
                break;
            }
            
            index++;
            
        }
        
        return rv;
    }
	
	public void outputMemoryinfo(int allocSize) {

		Activity activity = ActivityUtility.getCurrentActivity();

		if (activity == null) {
			return ;
		}

		MemoryTotals totals = null;

		// allocated blocks, kept until allocation fails
		List<byte[]> blocks = new ArrayList<byte[]>();
		
		try {

			// Read once before the loop, so the seven /proc/meminfo columns repeat the same values
			// in every row.
			totals = getMemoryTotals();
			
			Logger.info("MemoryInfo",
					"Header:buffer_size"
					, "availMem", "threshold", "lowMemory"
					, "TotalPrivate", "TotalPss", "TotalShared"
					, "native:total", "native:used", "native:free"
					, "vm:total", "vm:keep", "vm:used", "vm:free"
					, "ActiveFree", "InActiveFree", "MemFree", "MemCache", "Active", "InActive", "MemTotal"
					);
			
			Runtime r = Runtime.getRuntime();

			// No exit condition of its own: it ends through the return below, a thrown Exception,
			// or the OutOfMemoryError of the allocation that fails.
			while (true) {
				
				ActivityManager am = (ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE);

				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(mi);

				int[] pids = new int[]{ android.os.Process.myPid() };

				Debug.MemoryInfo[] dmi = am.getProcessMemoryInfo(pids);
				
				// An empty result array ends the logging.
				if (dmi != null && 1 > dmi.length) {
					return ;
				}
				
				Debug.MemoryInfo memoryInfo = dmi[0];

				// blocks.size() is the number of blocks held so far; the long figures are
				// truncated to whole MB by integer division before formatting.
				Logger.info("MemoryInfo"
									, "Data:"
									, String.valueOf(blocks.size())
									, l2a(mi.availMem/MB_L) // MB
									, l2a(mi.threshold/MB_L) // MB
									, String.valueOf(mi.lowMemory)
									, f2a(memoryInfo.getTotalPrivateDirty()/KB_F) // MB
									, f2a(memoryInfo.getTotalPss()/KB_F) // MB
									, f2a(memoryInfo.getTotalSharedDirty()/KB_F), // MB

								l2a(Debug.getNativeHeapSize()/MB_L), // MB
								l2a(Debug.getNativeHeapAllocatedSize()/MB_L), // MB
								l2a(Debug.getNativeHeapFreeSize()/MB_L), // MB
								
								l2a(r.maxMemory()/MB_L),
								l2a(r.totalMemory()/MB_L),
								l2a((r.totalMemory() - r.freeMemory())/MB_L),

								l2a(r.freeMemory()/MB_L)

								, f2a(totals.activeTotal + totals.memFree) // MB
								, f2a(totals.inActiveTotal + totals.memFree) // MB
								, f2a(totals.memFree) // MB
								, f2a(totals.memCache) // MB
								, f2a(totals.activeTotal) // MB
								, f2a(totals.inActiveTotal) // MB
								, f2a(totals.memTotal) // MB
								);
				
				// Keeping each block in the list holds it reachable, so every row shows usage about
				// allocSize MB higher.
				blocks.add(new byte[MB * allocSize]);	
				
			}
		} catch (Exception | OutOfMemoryError e) {
			// The OutOfMemoryError that ends the loop is logged here, and blocks then goes out of
			// scope so its memory can be reclaimed.
			Logger.debug("MemoryInfo", e.getMessage());
		}
	}

    @SuppressLint("DefaultLocale")
	private static String f2a(float f) {
		// Formats with two decimals in the default locale, so the decimal separator follows the
		// device settings.
		return String.format("%.2f", f);
	}

    @SuppressLint("DefaultLocale")
	private static String l2a(long l) {
		// Values arrive as whole MB, so the output ends in .00, e.g. 1536 becomes "1536.00".
		return String.format("%.2f", (double) l);
	}
	
	
}
