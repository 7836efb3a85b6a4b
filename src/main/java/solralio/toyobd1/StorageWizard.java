/*
 * Chooses app folders on external storage when it is mounted and otherwise falls back to paths
 * under the app's private data directory. Each getter checks the storage state again on every
 * call, so results can differ between calls if the card is mounted or removed in between.
 */
package solralio.toyobd1;

import android.os.Environment;

public class StorageWizard {

	public final static String internal_storage_folder = "solralio.toyobd1";
	public final static String internal_storage_log_folder = "app_logs";
	public final static String app_name = "TOYOBD1";
	public final static String logs_folder = "logs";
	public final static String ks_folder = "KnockSensor";
	public final static String xml_folder = "xml";
	
	private final static String internal_work_folder = "/data/data/solralio.toyobd1";
	private final static String internal_logs_folder = "/data/data/solralio.toyobd1/logs/";
	private final static String internal_ks_folder = "/data/data/solralio.toyobd1/KnockSensor/";
	private final static String internal_xml_folder = "/data/data/solralio.toyobd1/xml/";
	private final static String sd_logs_folder = "/sdcard/TOYOBD1/logs/";
	private final static String sd_ks_folder = "/sdcard/TOYOBD1/KnockSensor/";
	private final static String sd_xml_folder = "/sdcard/TOYOBD1/xml/";
	private final static String sd_work_folder = "/sdcard/TOYOBD1";
	
	/**
	 * True only when getExternalStorageState reports MEDIA_MOUNTED; a read-only mount reports a
	 * different state and counts as not capable.
	 */
	static public Boolean IsSDcapable()
	{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;
	}
	
	/**
	 * Unlike the logs, KnockSensor and xml paths, both work folder paths end without a slash, so
	 * callers must add the separator themselves.
	 */
	static public String getAplicationWorkFolder(){
		if ( IsSDcapable() == true ){
			return sd_work_folder;
		}
		else {
			return internal_work_folder;
		}
	}
	
	static public String getAplicationLogsFolder()
	{
		if ( IsSDcapable() == true ){
			return sd_logs_folder;
		}
		else {
			return internal_logs_folder;
		}
	}
	
	static public String getAplicationKSFolder(){
		if ( IsSDcapable() == true ){
			return sd_ks_folder;
		}
		else {
			return internal_ks_folder;
		}
	}
	
	static public String getAplicationXMLFolder(){
		if ( IsSDcapable() == true ){
			return sd_xml_folder;
		}
		else {
			return internal_xml_folder;
		}
	}
}
