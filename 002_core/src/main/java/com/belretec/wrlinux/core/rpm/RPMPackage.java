package com.belretec.wrlinux.core.rpm;

/**
 * Class that manages all the information for each package
 * 
 */
public class RPMPackage implements Comparable<Object>{

    private String fName;

    private String fVersion;

    private boolean fIsInstalled;

    private String fSize;
    private int fSizeInt = 0;

    private String fSummary;

    private String fDescription;

    private String fQueryName;

    private boolean fInfoLoaded;

    private String fURL;

    /*
     * Location of the RPM file for this package
     */
    private String fRPMFile;

    private String fArch;

    /*
     * Can be seperate from the RPM package name. That is, the package might be
     * named util-linux but the fBuildName will be util-linux-native
     */
    private String fBuildName;

    private String fRecipeName;

    private String fRelease;

    /*
     * If true, this was just created from a list of names to be added, and
     * should replaced with a real package list from the repodata
     */
    private boolean fIsPlaceholder;

    public static final String NAME_TAG = "Name:";

    public static final String VERSION_TAG = "Version:";

    public static final String SIZE_TAG = "Installed Size:";

    public static final String SUMMARY_FLAG = "Summary:";

    public static final String DESCRIPTION_FLAG = "Description:";

    public static final String PATHS_FLAG = "Paths:";

    public static final String CHANNEL_FLAG = "Channels:";

    public static final String REFURLS_FLAG = "Reference URLs:";

    public static final String URLS_FLAG = "URLs:";

    public RPMPackage(String pkgName) {
        assert false;
        // For use later where the query name is good enough for now
        setQueryName(pkgName);
        setName(pkgName);
        setInfoLoaded(false);
    }

    public RPMPackage(RPMPackage copyPackage) {

        setName(copyPackage.getName());

        setVersion(copyPackage.getVersion());
        
        setArch(copyPackage.getArch());
        
        setRelease(copyPackage.getRelease());

        // The query name is copied as is, not rebuilt from name, version, release and arch.
        setQueryName(copyPackage.getQueryName());

        setInfoLoaded(copyPackage.isInfoLoaded());

        // Copies the numeric size, so the copy's size string is rebuilt without the original unit
        // suffix.
        setSizeInt(copyPackage.getSizeInt());

        setSummary(copyPackage.getSummary());

        setDescription(copyPackage.getDescription());

        setURL(copyPackage.getURL());

        setRPMFile(copyPackage.getRPMFile());

        setBuildName(copyPackage.getBuildName());

        setIsPlaceholder(copyPackage.isPlaceholder());

        setIsInstalled(copyPackage.isInstalled());

    }

    public RPMPackage(String pkgName, String version, String release, String arch) {
        setName(pkgName);
        setVersion(version);
        setArch(arch);
        setRelease(release);
        
        // Absent parts are left out. Example: bash, 4.3, r0, i586 gives bash-4.3-r0@i586, and a
        // null release gives bash-4.3@i586.
        String queryName = pkgName + (version != null ? "-"+version : "") + (release != null ? "-"+release : "") + (arch != null ? "@"+arch : "");
        setQueryName(queryName);
        setInfoLoaded(false);
    }

    public void setName(String name) {
        this.fName = name;
    }

    public String getName() {
        return fName;
    }

    public void setVersion(String version) {
        this.fVersion = version;
    }

    public String getVersion() {
        return fVersion;
    }

    public void setIsInstalled(boolean installed) {
        this.fIsInstalled = installed;
    }

    public boolean isInstalled() {
        return fIsInstalled;
    }

    protected void setSize(String size) {
        fSize = size;
        float pkgSize = 0;
        // Sizes are kept in kB. Example: "1.5MB" gives 1536, "300kB" gives 300, and "2.7kB"
        // truncates to 2. Any other unit leaves the numeric size 0.
        if (fSize.endsWith("MB")) {
            pkgSize = Float.parseFloat(size.substring(0, size.length() - 2));
            pkgSize *= 1024f;
        } else if (size.endsWith("kB")) {
            pkgSize = Float.parseFloat(size.substring(0, size.length() - 2));
        }

        fSizeInt = (int) pkgSize;
    }

    protected void setSizeInt(int size) {
        fSizeInt = size;
        // The string form becomes the bare number with no unit; for example 1536 gives "1536".
        fSize = Integer.toString(fSizeInt);
    }

    /**
     * Return the size as a string
     */
    public String getSize() {
        return fSize;
    }

    public int getSizeInt() {
        return fSizeInt;
    }

    protected void setSummary(String summary) {
        this.fSummary = summary;
    }

    public String getSummary() {
        return fSummary;
    }

    protected void setDescription(String description) {
        this.fDescription = description;
    }

    public String getDescription() {
        return fDescription;
    }

    @Override
    public boolean equals(Object o) {

        if (o == null)
            return false;

        if (o instanceof RPMPackage) {
            RPMPackage other = (RPMPackage) o;

            // Equality rests only on the query name, so packages differing in install state, size
            // or summary still count as equal.
            return getQueryName().equals(other.getQueryName());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Must stay based on the query name alone to agree with equals.
        return fQueryName.hashCode();
    }

    private void setQueryName(String queryName) {
        this.fQueryName = queryName;
    }

    /**
     * Return query name that can be used to get package info/install it from
     * smart/rpm
     * 
     * @return Package query name
     */
    public String getQueryName() {
        return fQueryName;
    }
    
    public String getPackageLabel(){
        // Differs from the query name: no release and "-" before the arch. Example: bash-4.3-i586.
        return getName() + (getVersion() != null ? "-"+getVersion() : "") + (getArch() != null ? "-"+getArch() : "");
    }

    @Override
    public String toString() {
        return getQueryName();
    }

    public String infoToString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getQueryName());
        if (isInfoLoaded()) {
            // Install state, version, size, summary and description are shown only once info is
            // loaded; otherwise only the query name is shown.
            sb.append("\n" + isInstalled());
            sb.append("\n" + getVersion());
            sb.append("\n" + getSize());
            sb.append("\n" + getSummary());
            sb.append("\n" + getDescription());
        }
        return sb.toString();
    }
    
    public void setInfoLoaded(boolean infoLoaded) {
        this.fInfoLoaded = infoLoaded;
    }

    public boolean isInfoLoaded() {
        return fInfoLoaded;
    }

    public int compareTo(Object o) {

        if ((o != null) && (o instanceof RPMPackage)) {
            // Ordering ignores case of the query name.
            return (getQueryName().compareToIgnoreCase(((RPMPackage) o)
                    .getQueryName()));
        } else {
            // Null or a non-package argument gives 1, placing this package after it.
            return 1;
        }
    }

    /**
     * Set up the URL for this package
     * 
     * @param url
     */
    protected void setURL(String url) {
        this.fURL = url;
    }

    public String getURL() {
        return fURL;
    }

    public String getRPMFile() {
        return fRPMFile;
    }

    public void setRPMFile(String file) {
        fRPMFile = file;
    }
        
    public void setArch(String arch){
    	fArch = arch;
    }
    
    public String getArch() {
		return fArch;
	}

    /**
     * Set the name that is passed into bitbake, not the package name in
     * question
     * 
     * @param buildName
     */
    public void setBuildName(String buildName) {
        fBuildName = buildName;
    }

    /**
     * Get the name that is passed into bitbake, not the package name in
     * question. If no name has been set, return this package's name
     */
    public String getBuildName() {
        // Falls back to the package name while no build name is set, so callers never get null
        // unless the name is null too.
        if (fBuildName == null)
            return getName();
        return fBuildName;
    }

    public void setRecipeName(String recipeName) {
        fRecipeName = recipeName;
    }

    /**
     * Get the recipe name in
     * question. If no name has been set, return this package's name
     */
	public String getRecipeName() {
        // Falls back to the package name while no recipe name is set.
        if (fRecipeName == null)
            return getName();
        return fRecipeName;
    }

	public void setRelease(String release) {
		fRelease = release;
	}
	
	protected String getRelease() {
		return fRelease;
	}

    /**
     * If true, this was just created from a list of names to be added, and
     * should replaced with a real package list from the repodata
     * 
     * @param value
     */
    public void setIsPlaceholder(boolean value) {
        fIsPlaceholder = value;
    }

    /**
     * If true, this was just created from a list of names to be added, and
     * should replaced with a real package list from the repodata
     */
    public boolean isPlaceholder() {
        return fIsPlaceholder;
    }

}
