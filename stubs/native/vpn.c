/* Stand-in for libvpn, the native library that SysInit loads (filled in with the VPN jobs). */
