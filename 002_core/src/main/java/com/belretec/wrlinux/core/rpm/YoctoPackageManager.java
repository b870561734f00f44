/*
 * Loads the RPM packages of a Yocto-style build into one in-memory list, driven by a mapping file
 * at the project root. setup must run first, because it sets the root dir, the relative rpm dir
 * and the list that every later call uses. init then creates the two local filesystem config
 * directories, empties the list and reads the mapping file line by line. Each rpm named on a line
 * is opened and parsed with redline-rpm into an RPMPackage. Many of the other package-manager
 * operations return null, an empty list, zero or false, or do nothing, so getInstalled and
 * getPackagesOfBuildName are where the loaded data is read back.
 */
package com.belretec.wrlinux.core.rpm;

import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.core.installregistry.WindUtils;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;
import org.redline_rpm.header.AbstractHeader;
import org.redline_rpm.header.Format;
import org.redline_rpm.header.Header;
import org.redline_rpm.header.Signature;
import org.redline_rpm.ChannelWrapper;
import org.redline_rpm.ReadableChannelWrapper;
import com.belretec.wrlinux.core.model.WRLinuxProjectAttributes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class YoctoPackageManager extends AbstractPackageManager {
  
  /**
   * Relative path; it is only used appended to fProjectRootDir, and each rpm path in the mapping
   * file is resolved against it.
   */
  private IPath                fYoctoRPMDir; // bitbake_build/tmp/deploy/rpm
  /**
   * The same list object is handed out by getInstalled, so callers holding it see later reloads,
   * including the clear in init.
   */
  private List<RPMPackage>     allPackages;
  
  // Override current filesystem by putting filesystem config files in this dir,
  // by default, we put them in $projdir/layers/local/conf/image_final
  private static final String WIND_WRLINUX_FS_IMAGE_FINAL = "$WIND_WRLINUX_FS_IMAGE_FINAL";
  // Directory for local rpm copy of packages,
  // default $projdir/layers/local/recipes-local/fs-local-pkg/files
  private static final String WIND_WRLINUX_FS_LOCAL_DIR   = "$WIND_WRLINUX_FS_LOCAL_DIR";
  // Location of the mapping file relative to the project root
  private static final String PKGRPMLIST_PROPERTIES       = "pkgrpmlist.properties";
  
  protected YoctoPackageManager(IProject project) {
    super(project);
  }
  
  @Override
  public void setup() {
    // Fields read here stay null until setup runs, so getMappingFile, init and the path getters
    // would fail if called before it.
    WRLinuxProjectAttributes attr = new WRLinuxProjectAttributes(fProject);
    fProjectRootDir = attr.getRootDir();
    fYoctoRPMDir = getYoctoRPMDir();
    allPackages = new ArrayList<RPMPackage>();
  }
  
  private IPath getYoctoRPMDir() {
    return new Path("bitbake_build").append("tmp").append("deploy").append("rpm"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
  
  @Override
  public String getLocalRPMDir() {
    return null;
  }
  
  @Override
  public String getBoardName() {
    return null;
  }
  
  @Override
  public String getCompatibleCPUVariants(RPMPackage p) {
    return null;
  }
  
  @Override
  public List<RPMPackage> getInstalled() {
    return allPackages;
  }
  
  @Override
  public List<RPMPackage> getAvailable() {
    return new ArrayList<RPMPackage>();
  }
  
  /**
   * The pattern is not used; every installed package is returned.
   */
  @Override
  public List<RPMPackage> getMatchingInstalled(String pattern) {
    return getInstalled();
  }
  
  @Override
  public List<RPMPackage> getMatchingAvailable(String pattern) {
    return getAvailable();
  }
  
  @Override
  public Collection<RPMPackage> filterForInstalled(Collection<RPMPackage> pkgList) {
    return null;
  }
  
  @Override
  public void addPackage(IProgressMonitor monitor, List<RPMPackage> pkgList) {
  
  }
  
  @Override
  public void removePackage(List<RPMPackage> pkgList) {
  
  }
  
  @Override
  public Collection<RPMPackage> getAllRequiredByDeps(RPMPackage p) {
    return null;
  }
  
  @Override
  public int calcSizeOfPackages(List<RPMPackage> list) {
    return 0;
  }
  
  @Override
  public Collection<RPMPackage> getAddPackageList(List<RPMPackage> pkgs) throws PackageException {
    return null;
  }
  
  @Override
  public Collection<RPMPackage> getRemovePackageList(List<RPMPackage> pkgs) {
    return null;
  }
  
  @Override
  public List<RPMPackage> checkInstalled(IProgressMonitor monitor) throws PackageException {
    return null;
  }
  
  @Override
  public Collection<RPMPackage> getAllRequiresDeps(RPMPackage p) throws PackageException {
    return null;
  }
  
  @Override
  public void init(IProgressMonitor monitor, boolean withDeps) throws IOException, InterruptedException {
    // The directories are created even when the mapping file is absent and nothing gets loaded.
    initDirs(monitor);
    // Emptying the list first keeps a repeated init from adding every package a second time.
    allPackages.clear();
    initWithjRPM(monitor, withDeps);
  }
  
  @Override
  public boolean commit(Object context) throws PackageException {
    return false;
  }
  
  @Override
  public void revert() {
  
  }
  
  @Override
  public long getLastSavedDate() {
    return 0;
  }
  
  @Override
  public String getPkgListLocation() {
    return null;
  }
  
  @Override
  public String getPkgListLocationBasename() {
    return null;
  }
  
  @Override
  public IPath getMappingFile() {
    return fProjectRootDir.append(PKGRPMLIST_PROPERTIES);
  }
  
  @Override
  public List<RPMPackage> getPackagesOfBuildName(String buildName, boolean installedOnly, boolean includePlaceholder) {
    // Matching is an exact comparison on the recipe name, and installedOnly and includePlaceholder
    // do not change the result; a null buildName gives an empty list.
    List<RPMPackage> matchingPackages = new ArrayList<RPMPackage>();
    if (buildName != null) {
      Iterator<RPMPackage> nextPkg = allPackages.iterator();
      while (nextPkg.hasNext()) {
        RPMPackage p = nextPkg.next();
        if (p.getRecipeName().equals(buildName)) {
          matchingPackages.add(p);
        }
      }
      return matchingPackages;
    }
    return matchingPackages;
  }
  
  public void initWithjRPM(IProgressMonitor monitor, boolean withDeps) throws IOException {
    IPath mappingFile = getMappingFile();
    File f = mappingFile.toFile();
    // A missing mapping file is not an error: the list is left as it is and nothing is reported.
    if (f.exists() == false) {
      return;
    }
    IPath rpmRootPath = fProjectRootDir.append(fYoctoRPMDir);
    if (rpmRootPath.toFile().exists() == false) {
      // The error is added as non-fatal and loading stops before any line is read.
      fErrorHandler.addError("can not load " + rpmRootPath.toString(), false); //$NON-NLS-1$
      return;
    }
    if (monitor != null) {
      monitor.subTask("RPM package information"); //$NON-NLS-1$
    }
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(f));
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.startsWith("#") || line.length() == 0) { //$NON-NLS-1$
          continue;// comment
        }
        // Only the first and third fields are used, and the second is ignored, since packageName
        // is just the recipe name. For example, "foo:foo-dev:a/foo.rpm,a/foo-dev.rpm" gives recipe
        // foo and two rpm paths. Text after a fourth colon is dropped.
        String[] lineParts = line.split(":"); // format <recipe>:<package>:rpms //$NON-NLS-1$
        if (lineParts.length < 3) {
          continue;
        }
        String recipeName = lineParts[0];
        String packageName = recipeName;
        String rpmList = lineParts[2]; // list of rpms to load
        String[] allEntries = rpmList.split(","); //$NON-NLS-1$
        for (int i = 0; i < allEntries.length; i++) {
          String relRpmFile = allEntries[i];
          // split keeps empty strings between commas, so "a,,b" yields an empty middle entry that
          // is skipped here.
          if (relRpmFile.length() == 0) {
            continue;
          }
          RPMPackage pkg = parseRPMEntry(relRpmFile, recipeName, packageName);
          if (pkg != null) {
            allPackages.add(pkg);
          }
        }
        // Progress advances one unit per mapping line, not per rpm. On cancellation the list keeps
        // whatever was loaded so far.
        if (monitor != null) {
          monitor.worked(1);
          if (monitor.isCanceled()) {
            return;
          }
        }
      }
    } finally {
      // A failure to close the reader is ignored, so it cannot hide an exception from the loop.
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {}
    }
  }
  
  private RPMPackage parseRPMEntry(String relRpmFile, String recipeName, String packageName) {
    // Returns null after recording a non-fatal error when the file is missing or parsing throws,
    // and initWithjRPM skips nulls, so one bad rpm does not stop the load.
    IPath rpmFilePath = fProjectRootDir.append(fYoctoRPMDir).append(relRpmFile);
    File rpmPath = rpmFilePath.toFile();
    if (rpmPath.exists() == false) {
      fErrorHandler.addError("Error loading rpm " + rpmPath.getAbsolutePath(), false); //$NON-NLS-1$
      return null;
    }
    String arch = null;
    String version = null;
    String release = null;
    String name = null;
    String description = null;
    String summary = null;
    String url = null;
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(rpmPath);
      
      ReadableChannelWrapper in = new ReadableChannelWrapper(Channels.newChannel(fis));
      
      // Reads the lead, signature and header in file order from the channel; a truncated or
      // foreign file throws and lands in the catch below.
      Format format = scan(in);
      // getEntry turns a missing tag into an empty string, so the RPMPackage fields are never null
      // here.
      name = getEntry(format.getHeader().getEntry(Header.HeaderTag.NAME));
      version = getEntry(format.getHeader().getEntry(Header.HeaderTag.VERSION));
      release = getEntry(format.getHeader().getEntry(Header.HeaderTag.RELEASE));
      arch = getEntry(format.getHeader().getEntry(Header.HeaderTag.ARCH));
      summary = getEntry(format.getHeader().getEntry(Header.HeaderTag.SUMMARY));
      description = getEntry(format.getHeader().getEntry(Header.HeaderTag.DESCRIPTION));
      url = getEntry(format.getHeader().getEntry(Header.HeaderTag.URL));
      // Every package parsed here is marked installed and fully loaded, with its build name equal
      // to its recipe name.
      RPMPackage p = new RPMPackage(name, version, release, arch);
      p.setDescription(description);
      p.setSummary(summary);
      p.setRPMFile(rpmFilePath.toString());
      p.setInfoLoaded(true);
      p.setURL(url);
      p.setBuildName(packageName);
      p.setRecipeName(recipeName);
      p.setIsInstalled(true);
      
      return p;
      
    } catch (Exception e) {
      fErrorHandler.addError("Error parsing rpm " + rpmPath.getAbsolutePath(), false); //$NON-NLS-1$
    } finally {
      // The stream is closed on both the success and the failure path; close errors are swallowed.
      if (fis != null) {
        try {
          fis.close();
        } catch (Exception e) {
          
        }
      }
    }
    return null;
  }
  
  // Reads lead, signature and header of an rpm and records the header's start and end positions
  public Format scan(ReadableChannelWrapper in) throws IOException {
    Format format = new Format();
    
    // This key marks the start of the file, so finishing it after the signature gives the byte
    // offset at which the header begins.
    ChannelWrapper.Key<Integer> key = in.start();
    
    in.start();
    format.getLead().read(in);
    
    in.start();
    int count = format.getSignature().read(in);
    int expected = (ByteBuffer.wrap((byte[]) format.getSignature().getEntry(Signature.SignatureTag.SIGNATURES).getValues(), 8, 4).getInt()) / -16;
    
    // headerStartPos is the combined length of lead and signature, since both were read after the
    // key was taken.
    int headerStartPos = in.finish(key);
    
    format.getHeader().setStartPos(headerStartPos);
    
    // A fresh key taken at the header start makes headerLength count header bytes only, so the end
    // position is start plus length.
    key = in.start();
    
    count = format.getHeader().read(in);
    expected = (ByteBuffer.wrap((byte[]) format.getHeader().getEntry(Header.HeaderTag.HEADERIMMUTABLE).getValues(), 8, 4).getInt()) / -16;
    
    int headerLength = in.finish(key);
    format.getHeader().setEndPos(headerStartPos + headerLength);
    
    return format;
  }
  
  private String getEntry(AbstractHeader.Entry<?> entry) {
    // Joins the entry's array values with single spaces. For example, values {"a", "b"} give "a
    // b". A null entry, null values or an empty array give "". Reflection through Array lets any
    // array type, including primitive arrays, be read the same way.
    StringBuffer buffer = new StringBuffer();
    
    Object values = entry != null ? entry.getValues() : null;
    if (values != null && Array.getLength(values) != 0) {
      for (int i = 0; i < Array.getLength(values); i++) {
        if (i > 0) {
          buffer.append(" "); //$NON-NLS-1$
        }
        
        buffer.append(Array.get(values, i));
      }
    }
    
    return buffer.toString();
  }
  
  @Override
  public IPath getFilesystemSaveDir() {
    IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager.getInstance().getPlatform(fProject);
    // If the variable cannot be expanded, the result still equals the variable text and is treated
    // as unset, so the default path under layers/local/conf is used instead; an expanded value is
    // taken as relative to the project root.
    String envPath = WindUtils.expandPath(platform, WIND_WRLINUX_FS_IMAGE_FINAL);
    if (envPath != null && !envPath.equals(WIND_WRLINUX_FS_IMAGE_FINAL)) {
      return fProjectRootDir.append(envPath);
    } else {
      return fProjectRootDir.append("layers").append("local").append("conf").append("image_final"); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$ //$NON-NLS-4$
    }
  }
  
  @Override
  public IPath getLocalFSConfigRoot() {
    IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager.getInstance().getPlatform(fProject);
    // Same fallback rule as getFilesystemSaveDir, with recipes-local/fs-local-pkg/files as the
    // default.
    String envPath = WindUtils.expandPath(platform, WIND_WRLINUX_FS_LOCAL_DIR);
    if (envPath != null && !envPath.equals(WIND_WRLINUX_FS_LOCAL_DIR)) {
      return fProjectRootDir.append(envPath);
    } else {
      return fProjectRootDir.append("layers").append("local").append("recipes-local").append("fs-local-pkg").append("files"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
  }
  
  private void initDirs(IProgressMonitor monitor) {
    // Each getter call resolves the platform and expands the variable again. The result of mkdirs
    // is not checked, so a directory that cannot be created goes unreported.
    if (getFilesystemSaveDir().toFile().exists() == false) {
      getFilesystemSaveDir().toFile().mkdirs();
    }
    if (getLocalFSConfigRoot().toFile().exists() == false) {
      getLocalFSConfigRoot().toFile().mkdirs();
    }
  }
  
}
