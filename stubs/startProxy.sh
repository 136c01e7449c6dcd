#!/bin/sh
# Stand-in for the proxy launcher: startProxy.sh PROXY ARGS... runs PROXY with ARGS; the proxy's
# stdin and stdout stay the caller's message channel.
exec "$@"
