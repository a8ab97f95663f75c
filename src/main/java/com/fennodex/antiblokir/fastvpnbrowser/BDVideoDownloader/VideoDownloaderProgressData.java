/*
 * Carries one progress snapshot from the download thread to onProgressUpdate. There are no
 * setters, so each value is fixed by the constructor and only read through the getters.
 */
package com.fennodex.antiblokir.fastvpnbrowser.BDVideoDownloader;

public class VideoDownloaderProgressData {

    private int totalFiles = 0;
    private int currentFile = 0;
    /**
     * Kept separate from currentFile, though the M4S downloader passes the same segment number for
     * both.
     */
    private int totalProgress = 0;
    private int currentFragmentProgress = 0;
    /**
     * These initial values are always overwritten by the constructor, so a null argument stays
     * null.
     */
    private String outFileName = "";
    private String currentFragmentName="";

    /**
     * currentFile is the 1-based number of the current segment;
     * currentFragmentProgress is a 0–100 percentage within the current segment.
     */
    public VideoDownloaderProgressData(int totalFiles, int currentFile, int totalProgress, int currentFragmentProgress, String outFileName, String currentFragmentName){
        this.totalFiles = totalFiles;
        this.currentFile = currentFile;
        this.totalProgress = totalProgress;
        this.currentFragmentProgress = currentFragmentProgress;
        this.outFileName = outFileName;
        this.currentFragmentName = currentFragmentName;
    }

    public int getTotalFiles() {
        return totalFiles;
    }

    public int getCurrentFile() {
        return currentFile;
    }

    public int getTotalProgress() {
        return totalProgress;
    }

    public int getCurrentFragmentProgress() {
        return currentFragmentProgress;
    }

    public String getOutFileName() {
        return outFileName;
    }

    public String getCurrentFragmentName() {
        return currentFragmentName;
    }
}
