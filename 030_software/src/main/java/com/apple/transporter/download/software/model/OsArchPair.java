package com.apple.transporter.download.software.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.apple.transporter.params.api.ParamCheck.requireNonNull;
import static com.apple.transporter.params.api.ParamCheck.requireNonNullNonEmptyTrimmed;

/**
 * The idea being these get passed into the download service to help find what software should download.
 */
public class OsArchPair {
	/**
	 * Wildcard for either field; it matches any value on the other side.
	 */
	public static final String					ANY = "any";
	public static final String					OS_MAC_OS = "Mac OS X";
	/**
	 * Aliases are lower case because matching lower-cases both names first, so "Mac OS X" matches
	 * "darwin".
	 */
	public static final Set<String>				MAC_OS_ALIASES = Set.of(OS_MAC_OS.toLowerCase(), "macosx", "macos", "mac os", "darwin");
	public static final String					OS_LINUX_OS = "Linux";
	public static final Set<String>				LINUX_ALIASES = Set.of(OS_LINUX_OS.toLowerCase());
	public static final String					OS_WINDOWS_OS = "Win";
	public static final Set<String>				WINDOWS_ALIASES = Set.of(OS_WINDOWS_OS.toLowerCase(), "windows");
	
	public static final String					ARCH_ARM64 = "arm64";
	public static final String					ARCH_X86_64 = "x86-64";
	public static final Set<String>				ARM64_ALIASES = Set.of(ARCH_ARM64.toLowerCase(), "aarch64");
	/**
	 * "x86-64", "x86_64" and "amd64" count as the same architecture.
	 */
	public static final Set<String>				X86_64_ALIASES = Set.of(ARCH_X86_64.toLowerCase(), "x86_64", "amd64");
	
	@JsonProperty
	private String								osName;
	@JsonProperty
	private String								arch;
	
	@JsonIgnore
	public String getOsName() {
		return osName;
	}
	
	public OsArchPair setOsName(String osName) {
		this.osName = osName;
		return this;
	}
	
	@JsonIgnore
	public String getArch() {
		return arch;
	}
	
	public OsArchPair setArch(String arch) {
		this.arch = arch;
		return this;
	}
	
	/**
	 * Whether the osName and architecture combo this OsArchPair represents matches what's provided {@code other}.
	 * <p/>
	 * This is more flexible than strictly equality.
	 *
	 * @param other An operating system and architecture pair.
	 * @return true if they match, false otherwise.
	 */
	public boolean matches(@Nonnull final OsArchPair other) {
		requireNonNull(other, "other");
		
		return	doOsNamesMatch(other) && doArchitecturesMatch(other);
	}
	
	private String lowerCaseOsName() {
		return osName.toLowerCase();
	}
	
	private String lowerCaseArch() {
		return arch.toLowerCase();
	}
	
	private boolean doOsNamesMatch(@Nonnull final OsArchPair other) {
		requireNonNull(other, "other");
		
		final var						thisLowerCaseOsName = lowerCaseOsName();
		final var						otherLowerCaseOsName = other.lowerCaseOsName();
		boolean							osNameMatches = thisLowerCaseOsName.equals(otherLowerCaseOsName);
		
		if (osNameMatches) {
			return true;
		}
		
		// A wildcard on either side matches, so a request "any" accepts every download and the
		// reverse.
		if (thisLowerCaseOsName.equals(ANY) || otherLowerCaseOsName.equals(ANY)) {
			osNameMatches = true;
		} else {
			if (MAC_OS_ALIASES.contains(thisLowerCaseOsName) && MAC_OS_ALIASES.contains(otherLowerCaseOsName)) {
				osNameMatches = true;
			} else if (LINUX_ALIASES.contains(thisLowerCaseOsName) && LINUX_ALIASES.contains(otherLowerCaseOsName)) {
				osNameMatches = true;
			} else if (WINDOWS_ALIASES.contains(thisLowerCaseOsName) && WINDOWS_ALIASES.contains(otherLowerCaseOsName)) {
				osNameMatches = true;
			} else if (thisLowerCaseOsName.startsWith("win") && otherLowerCaseOsName.startsWith("win")) {
				// Windows names vary (e.g. "Windows Server 2022", "Windows 11 (64-bit)"),
				// so any two names starting with "win" are treated as a match.
				osNameMatches = true;
			}
		}
		
		return osNameMatches;
	}
	
	private boolean doArchitecturesMatch(@Nonnull final OsArchPair other) {
		requireNonNull(other, "other");
		
		final var						thisLowerCaseArch = lowerCaseArch();
		final var						otherLowerCaseArch = other.lowerCaseArch();
		boolean							archMatches = thisLowerCaseArch.equals(otherLowerCaseArch);
		
		if (archMatches) {
			return true;
		}
		
		if (thisLowerCaseArch.equals(ANY) || otherLowerCaseArch.equals(ANY)) {
			archMatches = true;
		} else {
			if (ARM64_ALIASES.contains(thisLowerCaseArch) && ARM64_ALIASES.contains(otherLowerCaseArch)) {
				archMatches = true;
			} else if (X86_64_ALIASES.contains(thisLowerCaseArch) && X86_64_ALIASES.contains(otherLowerCaseArch)) {
				archMatches = true;
			}
		}
		
		return archMatches;
	}
	
	/**
	 * Exact comparison with case kept; unlike matches, aliases and "any" do not count as equal
	 * here.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}
		final var that = (OsArchPair) o;
		return Objects.equals(osName, that.osName) && Objects.equals(arch, that.arch);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(osName, arch);
	}
	
	//
	// Static
	//
	
	public static OsArchPair currentPlatform() {
		final var instance = new OsArchPair();
		instance.osName = System.getProperty("os.name");
		instance.arch = System.getProperty("os.arch");
		return instance;
	}
	
	/**
	 * Both values are trimmed and must be non-empty.
	 */
	public static OsArchPair make(@Nonnull final String osName, @Nonnull final String arch) {
		final var instance = new OsArchPair();
		instance.osName = requireNonNullNonEmptyTrimmed(osName, "osName");
		instance.arch = requireNonNullNonEmptyTrimmed(arch, "arch");
		return instance;
	}
	
	public static OsArchPair matchAny() {
		return make(ANY, ANY);
	}
	
	/**
	 * @param requested The OsArchPair objects being searched for.
	 * @param available This represents what the software has available; null or empty matches anything.
	 * @return True if any OsArchPair being searched for matches one within the Set of {@code available} OsArchPair objects.
	 */
	public static boolean matches(@Nonnull final Set<OsArchPair> requested, @Nullable Set<OsArchPair> available) {
		requireNonNull(requested, "requested");
		
		// An empty request matches nothing, even against an empty available set.
		if (requested.isEmpty()) {
			return false;
		}
		
		if ((null == available) || available.isEmpty()) {
			// An empty available set is replaced by a single any/any pair, so the download matches
			// any request.
			available = Set.of(OsArchPair.matchAny());
		}
		// True as soon as any requested pair matches any available pair.
		for (final var req : requested) {
			for (final var avail : available) {
				if (req.matches(avail)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public String toString() {
		return "{os: " + getOsName() + ", arch: " + getArch() + "}";
	}
}
