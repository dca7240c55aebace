/*
 * Gathers the constants shared by classes that implement this interface: debug switches, version
 * and message text, preference paths, OS detection, log file locations, RAID limits and capacity
 * tables. Interface fields are implicitly public static final, so every value is fixed when the
 * interface is initialised. The OS flags and the log directory are read from system properties
 * once, at that moment. Each capacity table pairs a label array with a value array by index, so
 * the two arrays must keep the same length and order.
 */
import java.io.File;

// All other classes that wish to use the constant
// values defined here should implement this interface.
interface GlobalConstants
{
	/**
	 * These flags are compile-time constants that get copied into each class using them, so
	 * changing one means recompiling those classes too.
	 */
	final boolean DebugAll = false;
	final boolean DebugMenu = false;
	final boolean DebugParam = false;
	final boolean DebugComm = false;
	final boolean DebugMisc = false;

	final String applicationVersion = "Version 1.5.5.0";

	final boolean REMOTE_CONNECTION_ENABLED = false;

	final String CTRL_CHIP_3114_R5 = "Sil3114r5";
	final String CTRL_CHIP_3124_R5 = "Sil3124r5";
	final String CTRL_CHIP_3132_R5 = "Sil3132r5";

	final String defaultApplicationName = "SATARAID5";
	final String defaultCompanyName = "Silicon Image";
	final String defaultLegacyBootMessage = "Creation of RAID Group(s) now may prevent you from creating Bootable RAID Group(s) at a later time.\nOperating System can only be stored on and started from a Bootable RAID Group.\nTo create Bootable RAID Group(s), use the Create Legacy RAID Group option under the Legacy Support.\nAre you sure you want to continue?";

	final String defaultNoControllerMessage = "This utility is used to configure RAID capable chips and host bus adapters.\nIf there are chips or host bus adapters installed in this system which are not being\ndetected, please perform the following steps.\n\n1.  If the RAID controller is a PCI Host Bus Adapter card, turn power off and make sure\n    the card is fully inserted into its PCI slot.\n2.  Verify that all motherboard BIOS settings are set according to the manufacturers   \n    recommendations.\n3.  Check that all disks and cables are connected and powered on.\n  ";

	final String defaultLegacySupportMessage = "Yes";

	final String rootPreferencesPath = "/Sam/";
	final String systemPreferencesPath = "/Sam/System";
	final String connectionPreferencesPath = "/Sam/System/Connections";
	final String configurationPreferencesPath = "/Sam/System/Configuration";

	final char MAJOR_SOFTWARE_VERSION = 'X';
	final char MINOR_SOFTWARE_VERSION = '0';
	final String ECO_SOFTWARE_VERSION = "0";

	final String TABLE_COLUMNS = "Table Columns";
	final String TABLE_SORT_FIELD = "Table Sort Field";
	final String TABLE_SORT_DIRECTION = "Table Sort Direction";

	final String FILENAME = "Filename";
	final String DIRECTORY = "Directory";

	final String osName = System.getProperty("os.name");
	/**
	 * Both tests lower-case os.name first, so a value such as "Windows 10" makes WIN_OS true; on
	 * any other system both flags stay false.
	 */
	final boolean WIN_OS = osName.toLowerCase().startsWith("windows");
	final boolean MAC_OS = osName.toLowerCase().startsWith("mac os");

	final char separatorChar = File.separatorChar;
	final String outDirectory = "logs";
	/**
	 * Built once at start-up from the working directory, e.g. user.dir /home/app with separator
	 * '/' gives /home/app/logs.
	 */
	final String userDirectory = System.getProperty("user.dir") + separatorChar + outDirectory;
	final String defaultLogFileName = "eventlog.evl";
	final String defaultPurgeFileName = "eventlog.bak";
	final String defaultPopUpLevel = "Error";
	/**
	 * The default pop-up level "Error" is entry 1 of this array.
	 */
	final String[] popUpLevelStrings = {"Disabled", "Error", "Warning", "Informational"};

	final int MAXIMUMRAIDGROUPS = 128;
	final int MAX_LEGACY_RAID_GROUPS = 4;
	final int MAX_LGC_MLT_MEM_RD_GRPS = 2;

	final String[] configFullStrings = { "Contiguous", "Concatenated", "Striped", "Mirrored", "Mirrored Striped", "Parity RAID" };
	/**
	 * Holds the first four entries of configFullStrings, in the same order.
	 */
	final String[] config3132Strings = { "Contiguous", "Concatenated", "Striped", "Mirrored" };

	/**
	 * Negative sentinels cannot clash with a real positive size; both tables put them last, under
	 * the labels HALF and MAX.
	 */
	final long HALF_CAPACITY = 0xFFFFFFFFFFFFFFFEL; // -2
	final long MAX_CAPACITY = 0xFFFFFFFFFFFFFFFFL; // -1

	final String[] capacityStrings = { "1 GB", "2 GB", "3 GB", "4 GB", "5 GB", "6 GB", "7 GB", "8 GB", "9 GB", "10 GB", "20 GB", "40 GB", "60 GB", "80 GB", "100 GB", "1000 GB", "HALF", "MAX" };
	/**
	 * Each entry is its label times GB_FACTOR, e.g. 0x7D000000 = 1000 × 0x200000 for "1000 GB";
	 * the 18 entries line up with capacityStrings.
	 */
	final long[] capacities = { 0x200000L, 0x400000L, 0x600000L, 0x800000L, 0xA00000L, 0xC00000L, 0xE00000L, 0x1000000L, 0x1200000L, 0x1400000L, 0x2800000L, 0x5000000L, 0x7800000L, 0xA000000L, 0xC800000L, 0x7D000000L, HALF_CAPACITY, MAX_CAPACITY };
	final String[] spareCapacityStrings = { "128 MB", "256 MB", "512 MB", "1 GB", "2 GB", "3 GB", "4 GB", "5 GB", "6 GB", "7 GB", "8 GB", "9 GB", "10 GB", "20 GB", "40 GB", "60 GB", "80 GB", "100 GB", "HALF", "MAX" };
	/**
	 * MB entries are the label times MB_FACTOR, e.g. 0x40000 = 128 × 0x800 for "128 MB"; the 20
	 * entries line up with spareCapacityStrings.
	 */
	final long[] spareCapacities = { 0x40000L, 0x80000L, 0x100000L, 0x200000L, 0x400000L, 0x600000L, 0x800000L, 0xA00000L, 0xC00000L, 0xE00000L, 0x1000000L, 0x1200000L, 0x1400000L, 0x2800000L, 0x5000000L, 0x7800000L, 0xA000000L, 0xC800000L, HALF_CAPACITY, MAX_CAPACITY };


	/**
	 * Each factor is 1024 times the one before it, so a GB_FACTOR count equals 1024 MB_FACTOR
	 * counts.
	 */
	final long MB_FACTOR = 0x800L;
	final long GB_FACTOR = 0x200000L;
	final long TB_FACTOR = 0x80000000L;

// The following value tells the server to accept connections
// on this port from the client.
	final int DEFAULT_SERVER_PORT = 4242;
	final int MAX_HOST_CONNECTIONS = 10;

	final int RAID_GROUP_LABEL_LEN = 8;

	/**
	 * State codes run from 0x00 to 0x04, each a distinct int.
	 */
	final int UNDEFINED_STATE = 0x00;
	final int INITIALIZING_STATE = 0x01;
	final int SUSPENDED_STATE = 0x02;
	final int ONLINE_STATE = 0x03;
	final int STALE_STATE = 0x04;

	/**
	 * Access levels rise from 0 to 3 in the order listed.
	 */
	final int ACCESS_LEVEL_READ_ONLY = 0;
	final int ACCESS_LEVEL_USER = 1;
	final int ACCESS_LEVEL_VENDOR = 2;
	final int ACCESS_LEVEL_MANUFACTURE = 3;

	/**
	 * RGB colour with red 128, green 172 and blue 255.
	 */
	final java.awt.Color passThruColor = new java.awt.Color(128, 172, 255);
	final String passThruRaidGroupWarning = "WARNING: You have selected one or more PASS-THRU disks to be used for this RAID Group.\nUsing these disks will result in any existing data on the disks being overwritten.\nWould you like to continue?";
	final String passThruSpareWarning = "WARNING: You have selected one or more PASS-THRU disks to be used for the Spare(s).\nUsing these disks will result in any existing data on the disks being overwritten.\nWould you like to continue?";
	final String passThruRebuildWarning = "WARNING: You have selected a PASS-THRU disk to be used for the rebuild operation.\nUsing this disk will result in any existing data on the disk being overwritten.\nWould you like to continue?";
}
