#!/usr/bin/env python3
# Stand-in for the printer's controller board (PCB) on its serial line; not the board's firmware.
# It opens a pty, links it at LINK and answers as the board would: one "ok" reply per G-code
# line, temperature reports for M105 with heaters that move toward their targets, the firmware
# line for M115, "start" after a reset (a pty has no DTR: it comes at start-up and after every
# 3 s of silence), moves that take 10 ms, and the STK500v2 bootloader, whose flash image is
# written to FLASH on leaving programming mode. Every line received and sent goes to LOG.
# Usage: board.py LINK LOG FLASH
import fcntl
import os
import pty
import select
import sys
import termios
import time
import tty

FIRMWARE_LINE = "echo:Leapfrog Firmware: 2.0 Model: CreatrHS Extruder offset X: -15.00 Y: 0.00"
SILENCE = 3.0
RATE = 40.0  # degrees per second
MOVE = 0.01  # seconds a move takes

link, log_path, flash_path = sys.argv[1:4]
master, slave = pty.openpty()
tty.setraw(slave)  # the program's port is raw; no echo before it opens the port
os.set_blocking(master, False)
if os.path.lexists(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)
log = open(log_path, "a", buffering=1)

heaters = {"T0": [20.0, 0.0], "T1": [20.0, 0.0], "B": [20.0, 0.0]}  # current, target
tool = "T0"
flash = bytearray()
address = 0
last = time.time()


def send(data, text):
    try:
        os.write(master, data)
    except BlockingIOError:
        return
    log.write("> " + text + "\n")


def send_line(text):
    send((text + "\n").encode(), text)


def pending():  # bytes sent that the program has not read yet
    return int.from_bytes(fcntl.ioctl(slave, termios.FIONREAD, b"\0\0\0\0"), "little")


def heat(dt):
    for h in heaters.values():
        step = min(abs(h[1] - h[0]), RATE * dt)
        h[0] += step if h[1] > h[0] else -step
        if h[1] == 0 and h[0] < 20:
            h[0] = 20.0


def gcode(line):
    global tool
    line = line.split(";")[0].strip()
    if not line:
        return
    cmd = line.split()[0]
    w = {word[0]: word[1:] for word in line.split()[1:]}
    try:
        if cmd in ("M104", "M109") and "S" in w:
            heaters["T" + w["T"] if "T" in w else tool][1] = float(w["S"])
        elif cmd == "M140" and "S" in w:
            heaters["B"][1] = float(w["S"])
    except (KeyError, ValueError):  # no such heater, or no number: ignored
        pass
    if cmd in ("T0", "T1"):
        tool = cmd
    elif cmd == "M115":
        send_line(FIRMWARE_LINE)
    elif cmd in ("G0", "G1", "G28"):
        time.sleep(MOVE)
    if cmd == "M105":
        t, b = heaters[tool], heaters["B"]
        send_line("ok T:%.1f /%.1f B:%.1f /%.1f T0:%.1f /%.1f T1:%.1f /%.1f @:0 B@:0" % (
            t[0], t[1], b[0], b[1], heaters["T0"][0], heaters["T0"][1],
            heaters["T1"][0], heaters["T1"][1]))
    else:
        send_line("ok")


def xor(data):
    checksum = 0
    for b in data:
        checksum ^= b
    return checksum


def frame(seq, body):
    global flash, address
    cmd = body[0]
    if cmd == 0x10:
        flash = bytearray()
    elif cmd == 0x06:
        address = (int.from_bytes(bytes(body[1:5]), "big") & 0x7FFFFFFF) * 2
    elif cmd == 0x13:
        size = (body[1] << 8) | body[2]
        data = bytes(body[10:10 + size])
        if len(flash) < address + size:
            flash.extend(b"\xff" * (address + size - len(flash)))
        flash[address:address + size] = data
        address += size
    elif cmd == 0x11:
        with open(flash_path, "wb") as f:
            f.write(flash)
        log.write("# flash image of %d bytes written to %s\n" % (len(flash), flash_path))
    reply = [cmd, 0]
    msg = [0x1B, seq, len(reply) >> 8, len(reply) & 0xFF, 0x0E] + reply
    send(bytes(msg + [xor(msg)]), "stk500v2 seq %d reply to 0x%02x" % (seq, cmd))


text = b""
stk = None  # bytes of a bootloader frame being received
send_line("start")
before = time.time()
while True:
    ready, _, _ = select.select([master], [], [], 0.1)
    now = time.time()
    heat(now - before)
    before = now
    if not ready:
        if now - last >= SILENCE:
            if pending() == 0:
                send_line("start")
            last = now
        continue
    try:
        data = os.read(master, 4096)
    except (BlockingIOError, OSError):
        continue
    last = now
    for b in data:
        if stk is not None:
            stk.append(b)
            if len(stk) >= 5 and len(stk) == 6 + ((stk[2] << 8) | stk[3]):
                checksum = xor(stk[:-1])
                log.write("< stk500v2 seq %d command 0x%02x%s\n" % (
                    stk[1], stk[5], "" if checksum == stk[-1] else " (bad checksum)"))
                if checksum == stk[-1] and stk[4] == 0x0E:
                    frame(stk[1], stk[5:-1])
                stk = None
        elif b == 0x1B and not text:
            stk = [b]
        elif b == 0x0A:
            line = text.decode(errors="replace").strip()
            text = b""
            log.write("< " + line + "\n")
            gcode(line)
        else:
            text += bytes([b])
