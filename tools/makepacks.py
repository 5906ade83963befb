#!/usr/bin/env python3
"""Writes the game's data packs (placeholders) into src/main/resources.

Run from anywhere: python3 tools/makepacks.py
Pack container: u16 N, u32 off[N] (little-endian, relative to the data after the header), entries.
Strings: ISO-8859-1 bytes, each string followed by one separator byte; ends = u16 count, u16 end[count].
Sprites and fonts are blank one-colour boxes in the layout documented at the top of Sprite.java.
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def pack(entries):
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return struct.pack('<H', len(offs)) + b''.join(struct.pack('<I', o) for o in offs) + b''.join(entries)


def strings(texts):
    data, ends = b'', []
    for t in texts:
        data += t.encode('iso-8859-1') + b'\0'
        ends.append(len(data) - 1)
    return data, struct.pack('<H', len(ends)) + b''.join(struct.pack('<H', e) for e in ends)


def table(n, known, fallback):
    return [known.get(i, fallback % i) for i in range(n)]


def png(w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def midi(notes):
    ev = b'\x00\xc0\x00'
    for n in notes:
        ev += bytes([0, 0x90, n, 100]) + bytes([0x60, 0x80, n, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


LEVELS = ['Docks', 'Warehouse', 'Rooftops', 'Highway', 'Tunnel', 'Sewers', 'Dark Plant',
          'Factory', 'Bridge', 'Harbour', 'Station', 'The Chase', 'Tower']
MINIGAMES = ['Lane Tap', 'Mirror Beam', 'Region Claim']
DIFFICULTIES = ['Easy', 'Normal', 'Hard']

TABLE0 = table(8, {0: 'Placeholder copyright text', 1: 'Publisher logo', 4: 'Intro picture one',
                   5: 'Intro picture two', 6: 'Intro picture three', 7: 'Skip'}, 'Text 0:%d')
TABLE1 = table(68, dict([(1, 'Continue'), (2, 'New game'), (3, 'Select level'), (4, 'Extras'),
                         (5, 'Settings'), (6, 'Records'), (7, 'Help'), (8, 'More games'), (9, 'About'),
                         (10, 'Exit'), (11, 'Sound: on'), (12, 'Sound: off'), (25, 'Mini-games'),
                         (30, 'Resume'), (31, 'Restart level'), (32, 'Main menu'), (33, 'Exit the game?'),
                         (36, 'Quit to the main menu?'), (39, 'Restart the level?'), (42, 'Enable sound?'),
                         (45, 'Back'), (46, 'Select'), (48, 'OK'), (49, 'Skip'), (50, 'Pause'),
                         (51, 'Retry'), (66, 'Notice'), (67, '')]
                        + [(i, 'Yes') for i in (34, 37, 40, 43)] + [(i, 'No') for i in (35, 38, 41, 44)]
                        + [(17 + d, DIFFICULTIES[d]) for d in range(3)]
                        + [(20 + d, 'Difficulty: ' + DIFFICULTIES[d]) for d in range(3)]
                        + [(26 + i, MINIGAMES[i]) for i in range(3)]
                        + [(53 + i, LEVELS[i]) for i in range(13)]), 'Label 1:%d')
TABLE2 = table(249, dict([(0, 'Select level'), (1, 'Mission briefing'), (29, 'Power'), (30, 'Boss'),
                          (31, 'Time'), (33, 'Level'), (34, 'Best score'), (61, 'Hint: beat the game on Normal'),
                          (62, 'Hint: beat the game on Hard'), (65, 'Records'), (67, 'Level complete'),
                          (68, 'Counting the score'), (69, 'Please wait'), (70, 'Level bonus'), (75, 'Deaths x'),
                          (76, 'Total'), (77, 'New record!'), (78, 'Enemies '), (79, 'Accuracy '),
                          (80, 'Health bonus x'), (85, 'Locked'), (86, 'Targets '), (88, 'Bonus x'),
                          (89, 'Time bonus'), (90, 'Damage bonus'), (94, 'Total score'),
                          (112, '3'), (113, '2'), (114, '1'), (115, 'Go!'), (119, 'You win!'),
                          (120, 'You lose!'), (122, 'More games'), (123, 'The end. Thank you for playing.'),
                          (124, 'Main menu'), (125, 'You died'),
                          (126, 'Help page one: move with the arrows, fire to act, right soft key pauses.'),
                          (127, 'Help page two: collect items, reach the end of each level.'),
                          (244, 'Press any key'), (245, 'Fire: next'), (246, 'Fire: start'),
                          (248, 'Title screen')]
                         + [(36 + d, DIFFICULTIES[d]) for d in range(3)]
                         + [(39 + d, DIFFICULTIES[d]) for d in range(3)]
                         + [(3 + i, LEVELS[i]) for i in range(13)]
                         + [(16 + i, 'Briefing for level %d: %s.' % (i + 1, LEVELS[i])) for i in range(13)]
                         + [(106 + 2 * i, MINIGAMES[i] + ': how to play') for i in range(3)]
                         + [(107 + 2 * i, MINIGAMES[i]) for i in range(3)]
                         + [(129 + i, '') for i in range(115)]
                         + [(129, 'Version '), (130, '*'), (131, 'Credits placeholder'), (132, '-')]), 'Text 2:%d')


def sprite(modules, frames, anims, palettes, font=None):
    """modules: [(w, h, colour)], frames: [[(module, x, y, flags)]], anims: [[(frame, time, dx, dy)]],
    palettes: [[argb]]; font: (lineSpacing, spaceWidth, glyphGap)."""
    b = struct.pack('<H', len(modules))
    for w, h, c in modules:
        b += struct.pack('<HHBB', w, h, 1, c)
    b += struct.pack('<H', len(frames))
    for parts in frames:
        b += struct.pack('<B', len(parts)) + b''.join(struct.pack('<HhhB', *p) for p in parts)
    b += struct.pack('<H', len(anims))
    for afs in anims:
        b += struct.pack('<B', len(afs)) + b''.join(struct.pack('<BBbbB', f, t, dx, dy, 0) for f, t, dx, dy in afs)
    b += struct.pack('<BH', len(palettes), len(palettes[0]))
    b += b''.join(struct.pack('<I', c) for pal in palettes for c in pal)
    if font:
        b += struct.pack('<bBb', *font)
    return b


def shades(rgb, n=10):
    """n palettes of [clear, colour]: the colour darkens a little from palette to palette."""
    return [[0, 0xFF000000 | sum((rgb >> s & 255) * (10 - i) // 10 << s for s in (16, 8, 0))] for i in range(n)]


def box_sprite(rgb, w=16, h=24, modules=64, frames=256, anims=256, long_anims=None):
    """A blank placeholder: every frame one box standing on its origin, every anim one aframe
    (long_anims: {anim: aframe count})."""
    long_anims = long_anims or {}
    return sprite([(w, h, 1)] * modules,
                  [[(i % modules, -w // 2, -h, 0)] for i in range(frames)],
                  [[(i % frames, 1, 0, 0)] * long_anims.get(i, 1) for i in range(anims)],
                  shades(rgb))


def font(w, h, rgb):
    """A font of 256 one-colour glyph boxes; the character map sends each code to its own box
    and space (and control codes) to no glyph."""
    return sprite([(w, h, 1)] * 256, [[(i, 0, 0, 0)] for i in range(256)], [[(0, 1, 0, 0)]],
                  shades(rgb, 4), font=(2, w, 1))


CHARMAP = bytes(255 if c <= 32 else c for c in range(256))


def trig():
    return b''.join(struct.pack('<i', int(round(256 * math.cos(2 * math.pi * i / 256)))) for i in range(256))


def startup():
    t0, t1, t2 = strings(TABLE0), strings(TABLE1), strings(TABLE2)
    write('d1', pack([CHARMAP, box_sprite(0x4060A0, 120, 80), font(5, 8, 0xFFFFFF), t0[0], t0[1],
                      box_sprite(0xC0C0C0, 100, 60), b'']))
    props = bytes([6] * 2 + [4] * 2 + [8] * 252)
    write('d2', pack([b'', trig(), font(7, 11, 0xFFE080), t1[0], t1[1], t2[0], t2[1]] + [props] * 7 + [b'']))
    write('s5', pack([box_sprite(0x303030, 240, 16), box_sprite(0xFF8000, 12, 12), box_sprite(0xFF0000, 20, 10),
                      png(240, 304, (0x20, 0x30, 0x50)), b'']))
    write('s', pack([midi([60 + i % 12, 64 + i % 12, 67 + i % 12]) for i in range(24)] + [b'']))
    write('e_1.png', png(200, 100, (0x50, 0x30, 0x30)))
    write('e_2.png', png(200, 100, (0x30, 0x50, 0x30)))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    startup()
