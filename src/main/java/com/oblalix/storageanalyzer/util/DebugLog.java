/*
 * loadFlags copies the saved debug switches into static fields, and buildDebugMenu shows them as
 * checked items. handleMenuClick flips a switch by item id and writes it back through DebugPrefs,
 * or runs a one-off action. Other code reads the switches through the is* getters, which combine
 * each with DEBUG_ENABLED. Log calls pass a per-tag check, split long messages, prefix the first
 * caller outside this source file and hand the text to android.util.Log at the chosen level.
 */
package com.oblalix.storageanalyzer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.oblalix.storageanalyzer.ActivityMain;
import com.oblalix.storageanalyzer.core.AdManager;
import com.oblalix.storageanalyzer.core.StorageFragment;
import com.oblalix.storageanalyzer.tree.StorageFile;

import java.util.Locale;
import java.util.Random;

/**
 * Static debug switches saved through DebugPrefs, a debug menu, and tagged logging. With the
 * version literal below, DEBUG_ENABLED is false, so log calls do nothing, the menu is not built,
 * and the gated is* getters return false.
 */
public class DebugLog {

	// Debug features are only active in beta and alpha versions
	public static final boolean DEBUG_ENABLED = "2.0.6".contains( "beta" ) || "2.0.6".contains( "alpha" );

	/**
	 * Returns a constant false; no switch or build flag is read.
	 */
	public static boolean isDisabled() {
		return false;
	}

	public static boolean isDebugEnabled() {
		return DEBUG_ENABLED;
	}

	/**
	 * A log channel: logEnabled gates output for the tag, and mainDebug chooses the prefix of the
	 * Android log tag string.
	 */
	public static class DebugTag {
		private final String tagName;
		private final boolean logEnabled;
		private final boolean mainDebug;

		private DebugTag( String name, boolean logEnabled, boolean mainDebug ) {
			this.mainDebug = mainDebug;
			this.tagName = name;
			this.logEnabled = logEnabled;
		}

		@Override
		public String toString() {
			// For example, miscTag yields "main_debug_misc" and displayTag yields
			// "all_debug_display".
			return String.format( "%s%s", mainDebug ? "main_debug_" : "all_debug_", tagName );
		}
	}

	/**
	 * Every tag below is created with logEnabled true, so DEBUG_ENABLED alone decides whether
	 * anything is written.
	 */
	public static final DebugTag miscTag = new DebugTag( "misc", true, true );
	public static final DebugTag testTag = new DebugTag( "test", true, true );
	public static final DebugTag analyticsTag = new DebugTag( "analytics", true, true );
	public static final DebugTag displayTag = new DebugTag( "display", true, false );
	public static final DebugTag touchTag = new DebugTag( "touch", true, false );
	/**
	 * The name keeps its trailing underscore, which gives the tag string "all_debug_modify_".
	 */
	public static final DebugTag modifyTag = new DebugTag( "modify_", true, false );
	public static final DebugTag modifyDeleteTag = new DebugTag( "modify_delete", true, false );
	public static final DebugTag rootTag = new DebugTag( "root", true, false );
	public static final DebugTag scanTag = new DebugTag( "scan", true, true );
	public static final DebugTag scanExtraTag = new DebugTag( "scan_extra", true, false );
	public static final DebugTag scanPackagesTag = new DebugTag( "scan_packages", true, false );
	public static final DebugTag choosePathsTag = new DebugTag( "choose_paths", true, false );
	public static final DebugTag sdCardTag = new DebugTag( "sd_card", true, false );
	public static final DebugTag billingTag = new DebugTag( "billing", true, false );
	public static final DebugTag modifyPasteTag = new DebugTag( "modify_paste", true, false );
	public static final DebugTag preferencesTag = new DebugTag( "preferences", true, false );
	public static final DebugTag consentTag = new DebugTag( "consent", true, true );
	public static final DebugTag adsTag = new DebugTag( "ads", true, true );
	public static final DebugTag bugItemNumberTag = new DebugTag( "bug_item_number", true, false );
	public static final DebugTag compareTag = new DebugTag( "compare", true, false );
	public static final DebugTag topFolderListTag = new DebugTag( "top_folder_list", true, false );
	public static final DebugTag bugOutOfBoundsTag = new DebugTag( "bug_out_of_bounds", true, false );
	public static final DebugTag bugPieDrawTag = new DebugTag( "bug_pie_draw", true, false );

	public static void logDebug( DebugTag tag, String msg ) {
		if( isDebugEnabled() ) {
			logWithLevel( tag, msg, Log.DEBUG );
		}
	}

	public static void logWarning( DebugTag tag, String msg ) {
		if( isDebugEnabled() ) {
			logWithLevel( tag, msg, Log.WARN );
		}
	}

	public static void logError( DebugTag tag, String msg ) {
		if( isDebugEnabled() ) {
			logWithLevel( tag, msg, Log.ERROR );
		}
	}

	public static void logDebug( DebugTag tag, String msg, Throwable t ) {
		if( isDebugEnabled() ) {
			logWithLevel( tag, msg, Log.DEBUG, t );
		}
	}

	public static void logWarning( DebugTag tag, String msg, Throwable t ) {
		if( isDebugEnabled() ) {
			logWithLevel( tag, msg, Log.WARN, t );
		}
	}

	public static void logError( DebugTag tag, String msg, Throwable t ) {
		if( isDebugEnabled() ) {
			logWithLevel( tag, msg, Log.ERROR, t );
		}
	}

	/**
	 * Messages over 1000 characters are written in 1000-character chunks by recursing on the rest,
	 * and each chunk gets its own caller prefix. A 2500-character message gives three writes of
	 * 1000, 1000 and 500 characters. A message of exactly 1000 characters is written once, and a
	 * null msg throws on length().
	 */
	private static void logWithLevel( final DebugTag tag, final String msg, final int level ) {
		if( tag.logEnabled ) {
			String param = msg;
			String paramOut = null;
			if( param.length() > 1000 ) {
				paramOut = param.substring( 1000 );
				param = param.substring( 0, 1000 );
			}
			writeLog( tag.toString(), String.format( "%s%s", callerPrefix(), param ), level );
			if( paramOut != null ) {
				logWithLevel( tag, paramOut, level );
			}
		}
	}

	/**
	 * Unlike the variant above, this writes the message whole and appends only t.toString(), not
	 * the stack trace, so t must not be null.
	 */
	private static void logWithLevel( final DebugTag tag, final String msg, final int level, final Throwable t ) {
		if( tag.logEnabled ) {
			writeLog( tag.toString(), String.format( "%s%s (%s)", callerPrefix(), msg, t.toString() ), level );
		}
	}

	/**
	 * Only DEBUG, WARN and ERROR are mapped; any other level writes nothing.
	 */
	private static void writeLog( final String tag, final String msg, final int level ) {
		switch( level ) {
			case Log.DEBUG:
				Log.d( tag, msg );
				break;

			case Log.WARN:
				Log.w( tag, msg );
				break;

			case Log.ERROR:
				Log.e( tag, msg );
				break;
		}
	}

	/**
	 * Frame 0 is this method, so its file name is this class's source file, and the first frame
	 * from a different file is the caller, formatted as "(File.java:42).method(): ". Chunks
	 * written by the recursive logWithLevel still resolve to the outside caller, because every
	 * frame in between is from this file. Without a file name in frame 0 the prefix is "(Unknown
	 * source): ". An empty trace, or one with no frame from another file, gives an empty prefix.
	 */
	private static String callerPrefix() {
		Exception e = new Exception();
		if( e.getStackTrace().length > 0 ) {
			String current = e.getStackTrace()[0].getFileName();
			if( TextUtils.isEmpty( current ) ) return "(Unknown source): ";
			for( StackTraceElement element : e.getStackTrace() ) {
				String fileName = element.getFileName();
				if( !current.equals( fileName ) ) {
					return String.format( Locale.US, "(%s:%d).%s(): ", element.getFileName(), element.getLineNumber(), element.getMethodName() );
				}
			}
		}
		return "";
	}

	/**
	 * Simulated deletion mode: 0 is off, 1 makes every deletion succeed, 2 is random and 3 makes
	 * every deletion fail, matching the All, Random and None menu items.
	 */
	private static int deletionMode;
	private static boolean musicMount;
	private static boolean forceSuShell;
	private static boolean slowDeletion;
	private static boolean includeSystem;
	private static boolean waitAfterMod;
	private static boolean nonSuShell;

	/**
	 * The menu checkmarks and the getters read these statics, which stay false and 0 until this
	 * runs.
	 */
	public static void loadFlags( Context context ) {
		musicMount = DebugPrefs.getBoolean( context, DebugPrefs.debugMusic );
		forceSuShell = DebugPrefs.getBoolean( context, DebugPrefs.debugSu );
		slowDeletion = DebugPrefs.getBoolean( context, DebugPrefs.debugSlowDel );
		deletionMode = DebugPrefs.getInt( context, DebugPrefs.debugSimulateDel );
		includeSystem = DebugPrefs.getBoolean( context, DebugPrefs.debugSystem );
		waitAfterMod = DebugPrefs.getBoolean( context, DebugPrefs.debugWait );
		nonSuShell = DebugPrefs.getBoolean( context, DebugPrefs.debugShell );
	}

	/**
	 * Item ids match those added in buildDebugMenu. A handled id returns true, and any other id
	 * returns false so the caller can handle it.
	 */
	public static boolean handleMenuClick( MenuItem item, ActivityMain main ) {
		switch( item.getItemId() ) {
			case 1: // music mount
				toggleMusicMount( item, main );
				return true;
			case 2:
				// getPersistedUriPermissions and releasePersistableUriPermission exist from KitKat
				// on, so older releases do nothing here.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
					ContentResolver contentResolver = main.getApplicationContext().getContentResolver();
					for( UriPermission perms : contentResolver.getPersistedUriPermissions() ) {
						contentResolver.releasePersistableUriPermission( perms.getUri(), 0 );
					}
				}
				return true;
			case 3: // Toggle forced su pipe
				forceSuShell = !forceSuShell;
				item.setChecked( forceSuShell );
				DebugPrefs.putBoolean( main, DebugPrefs.debugSu, forceSuShell );
				return true;
			case 4:
				slowDeletion = !slowDeletion;
				DebugPrefs.putBoolean( main, DebugPrefs.debugSlowDel, slowDeletion );
				item.setChecked( slowDeletion );
				return true;
			case 51:
				// The three simulation items act as one choice, and choosing the active mode turns
				// simulation off. With mode 2, tapping All gives 1, and tapping All again gives 0.
				// invalidateOptionsMenu rebuilds the menu so the other two checkmarks and the bold
				// label follow.
				deletionMode = deletionMode == 1 ? 0 : 1;
				DebugPrefs.putInt( main, DebugPrefs.debugSimulateDel, deletionMode );
				item.setChecked( deletionMode == 1 );
				main.invalidateOptionsMenu();
				return true;
			case 52:
				deletionMode = deletionMode == 2 ? 0 : 2;
				DebugPrefs.putInt( main, DebugPrefs.debugSimulateDel, deletionMode );
				item.setChecked( deletionMode == 2 );
				main.invalidateOptionsMenu();
				return true;
			case 53:
				deletionMode = deletionMode == 3 ? 0 : 3;
				DebugPrefs.putInt( main, DebugPrefs.debugSimulateDel, deletionMode );
				item.setChecked( deletionMode == 3 );
				main.invalidateOptionsMenu();
				return true;
			case 7:
				includeSystem = !includeSystem;
				DebugPrefs.putBoolean( main, DebugPrefs.debugSystem, includeSystem );
				item.setChecked( includeSystem );
				return true;
			case 8:
				AdManager.consumePurchases( main );
				return true;
			case 9:
				main.getStorageFragment().dumpAllScans();
				return true;
			case 10:
				waitAfterMod = !waitAfterMod;
				item.setChecked( waitAfterMod );
				DebugPrefs.putBoolean( main, DebugPrefs.debugWait, waitAfterMod );
				return true;
			case 11: // Toggle forced non-su pipe
				nonSuShell = !nonSuShell;
				item.setChecked( nonSuShell );
				DebugPrefs.putBoolean( main, DebugPrefs.debugShell, nonSuShell );
				return true;
			case 12: // crash button
				// The crash is deliberate, and the method does not return for this id.
				throw new RuntimeException( "Force Crash" );
		}
		return false;
	}

	public static void buildDebugMenu( Menu menu, ActivityMain main ) {
		if( isDebugEnabled() ) {
			// The submenu goes in group 1 with order 101, and nested item 5 holds the three
			// simulation modes.
			SubMenu subMenu = menu.addSubMenu( 1, Menu.NONE, 101, "DEBUG/TEST" );
			subMenu.add( Menu.NONE, 1, 101, "Music Mount" ).setCheckable( true ).setChecked( musicMount );
			subMenu.add( Menu.NONE, 2, 102, "Wipe SD permissions" ).setCheckable( false );
			subMenu.add( Menu.NONE, 3, 103, "Force New SU shell" ).setCheckable( true ).setChecked( forceSuShell );
			subMenu.add( Menu.NONE, 11, 103, "Use non-SU shell" ).setCheckable( true ).setChecked( nonSuShell );
			subMenu.add( Menu.NONE, 4, 104, "Slow Deletion" ).setCheckable( true ).setChecked( slowDeletion );
			SpannableString sbString = new SpannableString( "Simulate Deletion" );
			// The Simulate Deletion title is bold while any mode is active, so the state shows
			// without opening the nested menu.
			if( deletionMode != 0 )
				sbString.setSpan( new StyleSpan( Typeface.BOLD ), 0, sbString.length(), 0 );
			SubMenu subMenu2 = subMenu.addSubMenu( Menu.NONE, 5, 105, sbString );
			subMenu2.add( Menu.NONE, 51, 101, "All" ).setCheckable( true ).setChecked( deletionMode == 1 );
			subMenu2.add( Menu.NONE, 52, 102, "Random" ).setCheckable( true ).setChecked( deletionMode == 2 );
			subMenu2.add( Menu.NONE, 53, 103, "None" ).setCheckable( true ).setChecked( deletionMode == 3 );
			subMenu.add( Menu.NONE, 7, 107, "Include System" ).setCheckable( true ).setChecked( includeSystem );
			subMenu.add( Menu.NONE, 8, 108, "Consume Purchase" );
			subMenu.add( Menu.NONE, 9, 109, "Dump Scans" );
			subMenu.add( Menu.NONE, 10, 110, "Wait After Mod" ).setCheckable( true ).setChecked( waitAfterMod );
			subMenu.add( Menu.NONE, 12, 111, "Force Crash" );
		}
	}

	/**
	 * Each tap either scans or removes the same fixed Music path through StorageFragment, then
	 * flips and saves the switch. The switch therefore records which of the two actions was done
	 * last. In a non-debug build nothing happens.
	 */
	private static void toggleMusicMount( MenuItem item, ActivityMain main ) {
		if( isDebugEnabled() ) {
			StorageFragment storageFragment = main.getStorageFragment();
			// debug only
			if( musicMount ) {
				storageFragment.removeFolder( new StorageFile( "/storage/emulated/0/Music" ), 0 );
				musicMount = false;
				item.setChecked( false );
			} else {
				storageFragment.scanFolder( new StorageFile( "/storage/emulated/0/Music" ), 0 );
				musicMount = true;
				item.setChecked( true );
			}
			DebugPrefs.putBoolean( main, DebugPrefs.debugMusic, musicMount );
		}
	}

	/**
	 * This and the other is* getters ignore saved values whenever DEBUG_ENABLED is false.
	 */
	public static boolean isForceSuShell() {
		return isDebugEnabled() && forceSuShell;
	}

	public static boolean isSlowDeletion() {
		return isDebugEnabled() && slowDeletion;
	}

	public static boolean isNonSuShell() {
		return isDebugEnabled() && nonSuShell;
	}

	public static boolean isSimulatingDeletion() {
		return isDebugEnabled() && deletionMode != 0;
	}

	public static boolean isWaitAfterMod() {
		return isDebugEnabled() && waitAfterMod;
	}


	/**
	 * This is not gated by DEBUG_ENABLED; deleteChecked in StorageFile checks isSimulatingDeletion
	 * before calling it. Mode 2 draws from a new Random on each call, and modes 0 and 3 return
	 * false.
	 */
	public static boolean shouldDeleteSimulated() {
		switch( deletionMode ) {
			case 1:
				return true;
			case 2:
				return new Random().nextBoolean();
			default:
				return false;
		}
	}

	public static boolean isIncludeSystem() {
		return isDebugEnabled() && includeSystem;
	}

}
