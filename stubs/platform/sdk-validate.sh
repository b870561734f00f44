#!/bin/sh
# Stand-in for the build platform's SDK check ($WIND_LINUX_SDK_VALIDATE): prints the details of the
# SDK folder $1 as name/value lines, read from its config.properties (quoted values) or Makefile.
sdk=${1:-.}
if [ ! -f "$sdk/Makefile" ] && [ ! -f "$sdk/config.properties" ]; then
	echo "# $sdk holds no SDK Makefile or config.properties" >&2
	exit 1
fi
get() {
	v=$(sed -n "s/^$1=\"\(.*\)\"\$/\1/p" "$sdk/config.properties" 2>/dev/null | head -n 1)
	[ -n "$v" ] || v=$(sed -n "s/^$1 = //p" "$sdk/Makefile" 2>/dev/null | head -n 1)
	printf '%s' "$v"
}
echo "version.name=Version:"
echo "version.value=$(get PACKAGE_VERSION)$(get PACKAGE_EXTRAVERSION)"
echo "board.name=Board:"
echo "board.value=$(get TARGET_BOARD)"
echo "rootfs.name=Root file system:"
echo "rootfs.value=$(get TARGET_ROOTFS)"
echo "kernel.name=Kernel:"
echo "kernel.value=$(get TARGET_KERNEL)"
echo "config.name=Configure command:"
echo "config.value=$(get CONFIGURE_CMD)"
