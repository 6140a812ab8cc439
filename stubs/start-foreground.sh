#!/usr/bin/env bash
# Stand-in launcher, not the ValteVex server, which cannot be had here. The build zips it with
# WireMock standalone into the stand-in release ZIP. Like the launcher it takes key=value
# properties, serves the virtual service and the management port and prints its verdict line.
# Run from the install directory: mappings/ and __files/ there are served, lib/external/ is on the
# class path.
echo "start-foreground.sh $*"
for property in "$@"; do
    case "$property" in
        valtevex.gui.http.port=*) management_port=${property#*=} ;;
        valtevex.virtualservice.http.port=*) virtual_service_port=${property#*=} ;;
    esac
done

java -cp "lib/*:lib/external/*" wiremock.Run --port "$virtual_service_port" --root-dir . &
virtual_service=$!
java -cp "lib/*" wiremock.Run --port "$management_port" --root-dir "$(mktemp -d)" &
management=$!
trap 'kill -TERM $virtual_service $management 2>/dev/null' TERM INT

waited=0
until (: >"/dev/tcp/127.0.0.1/$virtual_service_port") 2>/dev/null; do
    if ! kill -0 $virtual_service 2>/dev/null || [ $waited -ge 120 ]; then
        echo "Problem starting. Waited for $waited seconds"
        kill -TERM $virtual_service $management 2>/dev/null
        exit 1
    fi
    sleep 1
    waited=$((waited + 1))
done
echo "Started Traffic Parrot (virtual service on port $virtual_service_port, management on port $management_port)"
# The first wait ends when TERM arrives; the second lets both servers finish.
wait
wait
