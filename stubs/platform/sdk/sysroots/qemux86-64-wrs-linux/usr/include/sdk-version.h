/* Version of the stand-in SDK's target sysroot */
#define SDK_VERSION "4.0.1"
