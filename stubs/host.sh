#!/usr/bin/env bash
# Stand-in for the Windows desktop and its printers, so the program runs on Linux (as root):
# a virtual display (Xvfb) with a system tray (trayer), a folder "C:" in the working folder for
# the drive root, and two raw CUPS printers, Laser and Termica, whose jobs socat appends to
# stubs/out/Laser.prn and stubs/out/Termica.prn. Runs the command given with DISPLAY set, then
# stops what it started.
# Uso: stubs/host.sh comando [args...]
saida="$(cd "$(dirname "$0")" && pwd)/out"
mkdir -p C: "$saida"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null; wait' EXIT
export DISPLAY=:${TELA:-77}
Xvfb "$DISPLAY" -screen 0 1024x768x24 -nolisten tcp >/dev/null 2>&1 & pids+=($!)
until [ -S /tmp/.X11-unix/X${DISPLAY#:} ]; do sleep 0.2; done
trayer --edge top --align right --widthtype pixel --width 200 >/dev/null 2>&1 & pids+=($!)
if ! pgrep -x cupsd >/dev/null; then
	mkdir -p /run/cups
	cupsd -f & pids+=($!)
	until [ -S /run/cups/cups.sock ]; do sleep 0.2; done
fi
porta=9100
for impressora in Laser Termica; do
	socat -u TCP-LISTEN:$porta,bind=127.0.0.1,reuseaddr,fork OPEN:"$saida/$impressora.prn",creat,append & pids+=($!)
	lpadmin -p $impressora -E -v socket://127.0.0.1:$porta -m raw 2>/dev/null
	porta=$((porta + 1))
done
sleep 1
"$@"
