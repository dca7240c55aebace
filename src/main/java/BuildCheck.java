/**
 * Built once when StorageManagementUtility loads; nothing reads it.
 */
public class BuildCheck {
} // BuildCheck
