import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The OEM data file: plain text lines of key=value with the keys ApplicationName, CompanyName,
 * NoControllerMessage and LegacySupportMessage ("\n" in a value is a line break). A key left out
 * reads as null; a missing file throws.
 */
public class OEMData {
	private final Properties properties = new Properties();

	public OEMData(String file) throws IOException {
		// Read as UTF-8; Properties.load from a byte stream would read ISO-8859-1.
		InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			// Escapes such as "\n" in values are turned into their characters here.
			properties.load(reader);
		} finally {
			// Closed even when load throws.
			reader.close();
		} // finally
	} // OEMData

	public String getApplicationName() {
		return properties.getProperty("ApplicationName");
	}

	public String getCompanyName() {
		return properties.getProperty("CompanyName");
	}

	public String getNoControllerMessage() {
		return properties.getProperty("NoControllerMessage");
	}

	public String getLegacySupportMessage() {
		return properties.getProperty("LegacySupportMessage");
	}
} // OEMData
