/*
 * Stand-in for the host IDE's platform manager: the project types and platform types that the
 * plug-ins declare in their plugin.xml (extension points com.belretec.stubs.projectTypes:
 * <projectType id platformSubType strategy importStrategy wizard/>, com.belretec.stubs.platformTypes:
 * <platformType id extension/>).
 */
package com.belretec.pb.core.project.extensions;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

import com.belretec.pb.core.api.project.WRAbstractPlatformTypeExtension;
import com.belretec.pb.core.api.project.WRProjectCreationStrategy;

public class WRPlatformManager {

	private static final WRPlatformManager INSTANCE = new WRPlatformManager();

	public static WRPlatformManager getInstance() {
		return INSTANCE;
	}

	/** The project type typeId declared for the platform subtype (compared without case), or null. */
	public WRProjectType getProjectType(String subType, String typeId) {
		for (IConfigurationElement e : elements("projectTypes")) //$NON-NLS-1$
			if (e.getAttribute("id").equals(typeId) && e.getAttribute("platformSubType").equalsIgnoreCase(subType)) //$NON-NLS-1$ //$NON-NLS-2$
				return new WRProjectType(e);
		return null;
	}

	/** The platform type id (compared without case), or null. */
	public WRPlatformType getPlatformType(String id) {
		for (IConfigurationElement e : elements("platformTypes")) //$NON-NLS-1$
			if (e.getAttribute("id").equalsIgnoreCase(id)) //$NON-NLS-1$
				return new WRPlatformType(e);
		return null;
	}

	private static IConfigurationElement[] elements(String point) {
		return Platform.getExtensionRegistry().getConfigurationElementsFor("com.belretec.stubs." + point); //$NON-NLS-1$
	}

	/** Creates the class named by the attribute, null when there is none or it fails. */
	private static Object create(IConfigurationElement e, String attribute) {
		if (e.getAttribute(attribute) == null)
			return null;
		try {
			return e.createExecutableExtension(attribute);
		} catch (CoreException ex) {
			Platform.getLog(WRPlatformManager.class).log(ex.getStatus());
			return null;
		}
	}

	public static class WRProjectType {
		private final IConfigurationElement fElement;

		WRProjectType(IConfigurationElement element) {
			fElement = element;
		}

		public String getId() {
			return fElement.getAttribute("id"); //$NON-NLS-1$
		}

		public String getWizardID() {
			return fElement.getAttribute("wizard"); //$NON-NLS-1$
		}

		/** A new creation strategy of this type. */
		public WRProjectCreationStrategy getProjectCreationStrategy() {
			return strategy("strategy"); //$NON-NLS-1$
		}

		/** A new import strategy of this type, null when the type has none. */
		public WRProjectCreationStrategy getImportProjectCreationStrategy() {
			return strategy("importStrategy"); //$NON-NLS-1$
		}

		private WRProjectCreationStrategy strategy(String attribute) {
			WRProjectCreationStrategy s = (WRProjectCreationStrategy) create(fElement, attribute);
			if (s != null)
				s.setProjectTypeID(getId());
			return s;
		}
	}

	public static class WRPlatformType {
		private final IConfigurationElement fElement;

		WRPlatformType(IConfigurationElement element) {
			fElement = element;
		}

		public String getId() {
			return fElement.getAttribute("id"); //$NON-NLS-1$
		}

		/** A new instance of the type's extension, null when it has none. */
		public WRAbstractPlatformTypeExtension getExtension() {
			return (WRAbstractPlatformTypeExtension) create(fElement, "extension"); //$NON-NLS-1$
		}
	}
}
