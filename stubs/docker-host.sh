#!/usr/bin/env bash
# Host setup for machines with the docker CLI but no engine and no Docker Hub; run as root. Installs
# Debian's Docker daemon and starts it, and builds a local stand-in for eclipse-temurin:21-jre, which
# cannot be pulled here: a Debian root with a JRE 21 made by debootstrap. Each step is skipped when
# its result is already there.
set -euo pipefail

if ! command -v dockerd >/dev/null || ! command -v debootstrap >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q docker.io debootstrap
fi

if ! docker info >/dev/null 2>&1; then
    nohup dockerd >/var/log/dockerd.log 2>&1 &
    for _ in $(seq 60); do
        docker info >/dev/null 2>&1 && break
        sleep 1
    done
    docker info >/dev/null || { tail -20 /var/log/dockerd.log; exit 1; }
fi

if [ -z "$(docker images -q eclipse-temurin:21-jre)" ]; then
    root=$(mktemp -d)
    debootstrap --variant=minbase --include=openjdk-21-jre-headless trixie "$root"
    tar -C "$root" -c . | docker import - eclipse-temurin:21-jre
    rm -rf "$root"
fi
