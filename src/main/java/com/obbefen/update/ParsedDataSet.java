/*
 * Holds the three values read from a version document: a version name, an integer version code and
 * a downloadable file name, each left null or zero until its setter stores a value.
 */
package com.obbefen.update;

public class ParsedDataSet {
  private String versionName = null;
  private String downloadableFileName = null;
  /**
   * Stays 0 when no code was parsed, so a caller can't tell a parsed 0 from a missing value.
   */
  private int versionCode = 0;

  public String getVersionName() {
	return versionName;
  }
  public void setVersionName(String ExtractedString) {
    versionName = ExtractedString;
  }
  public int getVersionCode() {
	return versionCode;
  }
  public void setVersionCode(int ExtractedInt) {
	    versionCode = ExtractedInt;
	}
  public String getDownloadableFileName() {
	return downloadableFileName;
  }
  public void setDownloadableFileName(String ExtractedString) {
	    downloadableFileName = ExtractedString;
  }

  public String toString(){
    return "ExtractedString = " + versionName 
        + "nExtractedInt = " + versionCode;
  }
}
