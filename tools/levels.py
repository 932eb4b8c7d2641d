#!/usr/bin/env python3
"""Writes src/main/resources/65537.bin, the level resource, in the byte format that
VineGame.startLevel reads: 43 levels (42 story levels in worlds of 5, 5, 6, 6, 6, 7, 7, then the
endless entry 42)."""
import os
import random
import struct

WORLDS = [5, 5, 6, 6, 6, 7, 7]
# The start angle (in 4s of 1024 a turn) by world: the mean direction of each world's vine style
# points up. Endless plays style 0, as world 0.
ANGLES = [91, 98, 136, 119, 99, 145, 180]
# Harmful types met in each world, and the types that its spawners drop.
ENEMIES = [[1, 2], [1, 2, 3], [3, 4, 2], [6, 9, 3], [8, 5, 9], [30, 31, 9], [1, 3, 6, 8, 9, 30, 31]]
SPAWNED = [[], [], [7], [7], [7], [7, 1], [7, 3]]


def u16(v):
    return struct.pack('>H', v)


def level(index, world, first_in_world, endless):
    angle = ANGLES[0 if endless else world]
    rnd = random.Random(index * 7919 + 17)
    columns = 8
    rows = 40 if endless else 22 + (index % 6) * 2 if world == 6 else 28 + index + (4 if first_in_world else 0)
    entries = []
    points = []
    circles = []
    bonus_rows = sorted(rnd.sample(range(6, rows - 8), 3))
    start = bytes([0]) + u16(columns // 2) + u16(rows - 2) + u16(angle)
    for r in bonus_rows:
        start += u16(rnd.randrange(1, columns - 1)) + u16(r)
    entries.append(start)
    for r in range(rows - 10, 3, -7):
        w = rnd.randrange(1, 3)
        entries.append(bytes([6]) + u16(rnd.randrange(0, columns - w)) + u16(r) + u16(w) + u16(1))
    if not endless:
        entries.append(bytes([7]) + u16(columns // 2) + u16(2))
    # A point path and a circling path from the second world on.
    if world >= 1 or endless:
        x = rnd.randrange(1, columns - 2)
        r = rnd.randrange(8, rows - 12)
        points.append(bytes([8, 1, 1, 12, 4, 3]) + u16(x) + u16(r) + u16(x + 2) + u16(r - 1) + u16(x) + u16(r - 3))
        circles.append(bytes([9, 2, 80, 10, 64, 70, 12, 64, 0]))
    kinds = ENEMIES[world]
    groups = 3 + index // 3 + (6 if endless else 0)
    for g in range(groups):
        kind = kinds[g % len(kinds)]
        r = rnd.randrange(4, rows - 12)
        x = rnd.randrange(0, columns - 2)
        count = 1 + rnd.randrange(1 + min(3, index // 8))
        path = 0
        if points and g % 4 == 1:
            path = 1
        elif circles and g % 4 == 3:
            path = 2
        if kind == 5:
            entries.append(bytes([3]) + u16(x) + u16(r) + u16(2) + u16(2) + bytes([count, rnd.choice([64, 192]) & 0xff]))
        else:
            entries.append(bytes([2, kind]) + u16(x) + u16(r) + u16(2) + u16(2) + bytes([count, path]))
    for p in range(2 + index % 3):
        kind = 20 + (index + p) % 6
        entries.append(bytes([4, kind]) + u16(rnd.randrange(0, columns)) + u16(rnd.randrange(6, rows - 6)) + u16(1) + u16(1) + bytes([1, 0]))
    for kind in SPAWNED[world] + ([7] if endless else []):
        entries.append(bytes([1, kind, 3]))
    body = u16(columns) + u16(rows) + bytes([len(points), len(circles)]) + u16(len(entries) + len(points) + len(circles))
    return body + b''.join(points + circles + entries)


def main():
    levels = []
    index = 0
    for world, count in enumerate(WORLDS):
        for i in range(count):
            levels.append(level(index, world, i == 0, False))
            index += 1
    levels.append(level(42, 5, False, True))
    table_size = 4 * len(levels)
    data = bytearray([len(levels)])
    bodies = bytearray()
    offsets = []
    for body in levels:
        offsets.append(len(bodies))
        bodies += u16(0) + u16(len(body)) + body
    for i, offset in enumerate(offsets):
        entry = 1 + 4 * i
        data += struct.pack('>i', 1 + table_size + offset - entry)
    data += bodies
    out = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', '65537.bin')
    with open(out, 'wb') as f:
        f.write(data)


if __name__ == '__main__':
    main()
