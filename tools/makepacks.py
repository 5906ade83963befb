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
        ends.append(len(data))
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


LEVELS_NAMES = LEVELS = ['Docks', 'Warehouse', 'Rooftops', 'Highway', 'Tunnel', 'Sewers', 'Dark Plant',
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
                         (45, 'Back'), (46, 'Select'), (48, 'OK'), (49, 'Skip'), (50, 'Menu'),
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
                          (120, 'You lose!'), (122, 'Loading'), (123, 'The end. Thank you for playing.'),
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
                         + [(129, 'About'), (130, 'Version '), (131, '*'), (132, 'Credits placeholder'), (133, '-'),
                            (134, 'Placeholder credits, line two')]), 'Text 2:%d')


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


def box_sprite(rgb, w=16, h=24, modules=64, frames=256, anims=256, long_anims=None, top=None):
    """A blank placeholder: every frame one box standing on its origin (or hanging from it at
    y offset top), every anim one aframe (long_anims: {anim: aframe count})."""
    long_anims = long_anims or {}
    return sprite([(w, h, 1)] * modules,
                  [[(i % modules, -w // 2, -h if top is None else top, 0)] for i in range(frames)],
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
    props = tile_props()
    write('d2', pack([b'', trig(), font(7, 11, 0xFFE080), t1[0], t1[1], t2[0], t2[1]] + [props] * 7 + [b'']))
    # soft-key bars hang below their origin (frame 1 at y 292 backs the footer labels); the menu
    # cursor is a bar from 3 px above a row's text down to the next row.
    write('s5', pack([box_sprite(0x303030, 240, 12, top=0), box_sprite(0x5070B0, 200, 18, top=0),
                      box_sprite(0xFF0000, 20, 10),
                      png(240, 304, (0x20, 0x30, 0x50)), b'']))
    write('s', pack([midi([60 + i % 12, 64 + i % 12, 67 + i % 12]) for i in range(24)] + [b'']))
    write('e_1.png', png(200, 100, (0x50, 0x30, 0x30)))
    write('e_2.png', png(200, 100, (0x30, 0x50, 0x30)))

# LEVEL FRAMEWORK
# LEVELS[i] describes level i (0..12) for /l0a, /l0b:
#   width, height: map size in tiles (a tile is 16 world units, drawn 22x22 px);
#   lookup: tile byte -> module of the /t<type> tile sprite (-1 = nothing there);
#   tiles: raw map bytes, row-major, width*height (written RLE-coded as decompressRle reads);
#   objects: script records (type, x, y, args...) in world units; the player record comes first
#            (type 0 on foot, 41 driving, 64 chase); other types go through GameCanvas.spawnTable;
#   cutscenes: /l0b #13+i raw bytes (byte 0 skipped, then segments u16 len, body);
#   texts: string table 3 (entry 0 = the intro text, not empty).
# Tile modules (every /t<type> sprite and every /d2 tile property table share them):
#   TILE_MODULES[m] = (property, colour): property 6 empty; 4 ladder (on foot the player climbs it
#   and stands on its top; Actor isLadderKind); 8 wall (solid: floors, walls; Actor isWallKind).
TILE_MODULES = [(6, 0x203040), (4, 0x806040), (8, 0x606060)]
EMPTY, LADDER, WALL = 0, 1, 2           # tile bytes of DEFAULT_LOOKUP
DEFAULT_LOOKUP = [0, 1, 2]
LEVEL_TYPES = [2, 2, 2, 3, 4, 0, 0, 0, 3, 1, 1, 5, 2]  # GameCanvas.categoryTable
LEVELS = {}
# Extra /s2 entries: S2_OVERRIDES[i] = bytes replace the default box of sprite #i.
S2_OVERRIDES = {}


def tile_props():
    """/d2 #7..#13: one byte per tile module (6 for modules past TILE_MODULES)."""
    return bytes([p for p, c in TILE_MODULES] + [6] * (256 - len(TILE_MODULES)))


def tile_sprite():
    """/t<type> #0: every module a 22x22 box coloured by what the tile is."""
    mods = [(22, 22, i + 1) for i in range(len(TILE_MODULES))]
    # Palettes 0..3 darken step by step (level 6 dims its tiles through them, Actor kind 1083).
    pals = [[0] + [0xFF000000 | sum((c >> sh & 255) * (10 - 3 * k) // 10 << sh for sh in (16, 8, 0))
                   for p, c in TILE_MODULES] for k in range(4)]
    return sprite(mods, [[(i, 0, 0, 0)] for i in range(len(mods))], [[(0, 1, 0, 0)]], pals)


# SPRITE_ANIMS[i][anim] = aframe count, or [(dx, dy), ...] (one aframe each, time 1; dx, dy =
# the offset from where the anim started, in world units; the offset of the last aframe stays
# when the anim wraps, which is how the game walks actors). Other anims have one still aframe.
# Aframes the code asks for: an effect (#2) shakes the screen on aframe 8 of anim 20, the hint
# marks (#3) draw aframe 0 or 1 of anims 25 and 26, a thrown object of the chase (#30) flies
# through the 19 aframes of anim 0 and hurts on aframe 1 of anim 1.
SPRITE_ANIMS = {2: {20: 9}, 3: {25: 2, 26: 2, 28: 10}, 14: dict((a, 4) for a in range(33)),
                18: dict((a, 4) for a in range(33)), 19: {0: 22, 1: 7}, 30: {0: 19, 1: 2}}
SPRITE_ANIM_LENGTH = {}
# SPRITE_ANIM_COUNT[i] = how many anims /s2 #i has (256 when not named): the chase's thrown object
# (#30: 0 flight, 1 hit, 2 the strike of kind 105) is set up on anim 38, which must be ignored.
SPRITE_ANIM_COUNT = {30: 3}
# Box size (px) of every frame of /s2 #i: people stand about two tiles tall (shots fly at chest
# height, 31 units above the feet). The chase car (#23) is taller than the 30 world px that the
# dropper's fire steps down the screen a tick (44 px = 32 world px), or a sweep steps over it.
SPRITE_SIZES = {0: (20, 50), 1: (20, 50), 29: (24, 56), 4: (12, 12), 11: (12, 12), 19: (12, 12),
                23: (16, 44)}
# Top of the box relative to the actor's position (px; -height when not named, the box stands on
# it): the chase car's body lies 4/10 of its height below its position (Actor.layOutProbeRects), so #23
# is centred there.
SPRITE_TOPS = {23: -4}
SPRITE_COLOURS = [0x2060FF, 0xC0C0C0, 0xFFFF00, 0xFF8000, 0x202020, 0x00C000]


def level_sprite(i):
    """/s2 #i: a box placeholder covering the anim/aframe/frame/palette counts callers use."""
    if i in S2_OVERRIDES:
        return S2_OVERRIDES[i]
    w, h = SPRITE_SIZES.get(i, (16, 24))
    anims = []
    for a in range(SPRITE_ANIM_COUNT.get(i, 256)):
        spec = SPRITE_ANIMS.get(i, {}).get(a, SPRITE_ANIM_LENGTH.get(i, 1))
        steps = [(0, 0)] * spec if isinstance(spec, int) else spec
        anims.append([(a, 1, dx, dy) for dx, dy in steps])
    colour = SPRITE_COLOURS[i] if i < len(SPRITE_COLOURS) else 0x40A0A0
    return sprite([(w, h, 1)] * 64, [[(f % 64, -w // 2, SPRITE_TOPS.get(i, -h), 0)] for f in range(256)], anims, shades(colour))


def light_mask(radius, size=114):
    """A level 6 light (drawn at its top-left over the dark): black with a clear disc in the middle."""
    c = size / 2
    raw = b''.join(b'\0' + b''.join(b'\0\0\0\0' if (x + .5 - c) ** 2 + (y + .5 - c) ** 2 < radius * radius
                                     else b'\0\0\0\xff' for x in range(size)) for y in range(size))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def rle(raw):
    out, i = b'', 0
    while i < len(raw):
        j = i
        while j < len(raw) and j - i < 127 and raw[j] == raw[i]:
            j += 1
        if j - i >= 3:
            out += bytes([j - i, raw[i]])
            i = j
            continue
        j = i
        while j < len(raw) and j - i < 127 and not (j + 2 < len(raw) and raw[j] == raw[j + 1] == raw[j + 2]):
            j += 1
        out += bytes([0x80 | (j - i)]) + raw[i:j]
        i = j
    return out


def script(objects):
    return b''.join(bytes([len(o)]) + b''.join(struct.pack('<h' if v < 0 else '<H', v) for v in o)
                   for o in objects)


def room(width=40, height=12, platforms=()):
    """A small map: walls around, a two-row floor, platforms = [(x, y, length)] of wall tiles."""
    t = bytearray([EMPTY] * (width * height))
    for x in range(width):
        t[x] = WALL
        t[(height - 1) * width + x] = WALL
        t[(height - 2) * width + x] = WALL
    for y in range(height):
        t[y * width] = WALL
        t[y * width + width - 1] = WALL
    for x0, y, n in platforms:
        for x in range(x0, x0 + n):
            t[y * width + x] = WALL
    return bytes(t)


def default_level(i):
    """Used for every level nobody has described: a room with the player (type 0/41/64) and nothing else."""
    player = {3: 41, 4: 41, 5: 64}.get(LEVEL_TYPES[i], 0)
    return dict(width=40, height=12, lookup=DEFAULT_LOOKUP, tiles=room(), objects=[(player, 48, 144, 1, 0)],
                cutscenes=b'\0\0\0', texts=['Level %d placeholder intro.' % (i + 1)])


# ---- on-foot levels 0, 1, 2, 5, 6, 7, 9, 10, 12 (types 0..2): see foot_levels() below ----
def walk(step, n=4):
    """Aframe offsets of a walk cycle: step world units per aframe (kept when the anim wraps)."""
    return [(step * (k + 1), 0) for k in range(n)]


# Anims 17, 18 (up): a jump of 3 tiles, then anim 19 runs on; it lands if both columns under the
# player are solid by aframe 1 of 19 (Actor updateGroundMotion), so a 2-tile pit is jumped from its edge.
JUMP = [(8, -8), (16, -14), (24, -16), (32, -14), (40, -8), (48, 0)]


def cutscene(*segments):
    """/l0b #13+i: a skipped byte, then each segment as u16 length + body."""
    return b'\0' + b''.join(struct.pack('<H', len(g)) + g for g in segments)


def text_scene(text, frames=30):
    """Cutscene body: show table-3 text `text` (command 3), clear it after `frames` (command 2), wait."""
    return bytes([43, 3, text, 43, 2, frames, 42, frames + 2])


def foot_level(i, width=44, height=12, boss=False, dark=False, scene=False, grenades=False):
    """An on-foot level: start, pickups, two checkpoints, a pit (jump it from its edge), a flame
    trap, enemies and the exit; or (boss) pickups, two checkpoints, enemies and the final boss.
    Object records: (type, x, y, args...), x/y in world units (16 a tile), y = the feet.
      0 player: (facing left?, weapons: 1 pistol, 2 machine gun (30 shots), 4 grenades (4))
      1 enemy kind 19211: (patrol x0, x1, wait at x0, wait at x1, flags, subtype, 0, 0)
      9 pickup kind 1040: (item digit per difficulty (easy/normal/hard), command, value);
        item 6 = taken on touch (runs command), 1 = machine gun box (+30 shots; fire opens it),
        2 = grenade box (+4), 5 = health box
      22 flame trap kind 1079: (0, 0, time on, time off, phase, group, 1 = three tiles wide)
      11 trigger kind 1025: (w, h, command, value, once): command 255 ends the level,
         251 plays cutscene segment `value`
      12 checkpoint kind 1026: (w, h, respawn x, respawn y, 0, 0)
      29 light switch kind 1083 (level 6): (w px, h px, 0 = lights on / 1 = lights off)
      32 final boss kind 19224 (level 12): (1 = facing left)"""
    feet = (height - 3) * 16 + 15
    t = bytearray(room(width, height))
    if boss:
        # The final boss's second phase puts it at x 386 and the player at x 274 (Actor
        # updateBoss): its arena is the open floor from the second checkpoint on.
        objects = [(0, 48, feet, 0, 3),
                   (9, 80, feet, 666, 0, 0),
                   (12, 112, feet - 48, 16, 48, 120, feet, 0, 0),
                   (1, 170, feet, 150, 190, 10, 10, 0, 0, 0, 0),
                   (1, 210, feet, 190, 230, 10, 10, 1, 0, 0, 0),
                   (12, 240, feet - 48, 16, 48, 248, feet, 0, 0),
                   (9, 264, feet, 555, 0, 0),
                   (9, 296, feet, 111, 0, 0),
                   (32, 420, feet, 1)]
    else:
        for x in (10, 11):                      # the pit: both floor rows open
            for y in (height - 2, height - 1):
                t[y * width + x] = EMPTY
        objects = [(0, 48, feet, 0, 1),
                   (9, 80, feet, 666, 0, 0),
                   (12, 112, feet - 48, 16, 48, 120, feet, 0, 0),
                   (9, 216, feet, 111, 0, 0),
                   (22, 240, feet, 0, 0, 20, 80, 0, 0, 1),
                   (1, 400, feet, 380, 420, 10, 10, 0, 0, 0, 0),
                   (1, 430, feet, 420, 450, 10, 10, 1, 0, 0, 0),
                   (12, 470, feet - 48, 16, 48, 478, feet, 0, 0),
                   (9, 500, feet, 666, 0, 0),
                   (9, 520, feet, 555, 0, 0),
                   (1, 580, feet, 560, 600, 10, 10, 0, 0, 0, 0),
                   (11, 640, feet - 48, 16, 48, 255, 0, 1)]
        if grenades:
            objects.append((9, 140, feet, 222, 0, 0))
        if i == 0:
            # the lane-tap mini-game's object (kind 1044): game 1, level 1, group 100
            objects.append((14, 330, feet, 100, 0, 0, 0, 0, 11, 0, 0, 0))
    texts = ['Level %d: %s. Walk with left/right, jump with up, fire fights and opens boxes. '
             'Reach the exit on the right.' % (i + 1, LEVELS_NAMES[i])]
    scenes = []
    if scene:
        texts.append('Cutscene text of level %d.' % (i + 1))
        scenes.append(text_scene(len(texts) - 1))
        objects.append((11, 96, feet - 48, 16, 48, 251, len(scenes) - 1, 1))
    if dark:
        texts[0] += ' The lights are out: switches turn them on and off.'
        scenes.append(bytes([43, 232, 2, 42, 8]))                        # lights out
        objects.append((11, 64, feet - 48, 16, 48, 251, len(scenes) - 1, 1))
        objects += [(29, 130, feet - 31, 22, 44, 0), (29, 456, feet - 31, 22, 44, 1),
                    (29, 540, feet - 31, 22, 44, 0)]
    return dict(width=width, height=height, lookup=DEFAULT_LOOKUP, tiles=bytes(t), objects=objects,
                cutscenes=cutscene(*scenes) if scenes else b'\0\0\0', texts=texts)


def foot_levels():
    # The player (#0) walks with anim 2 and starts or teeters at an edge with 23/163 (more than one
    # aframe, or the edge check runs every frame and holds it); 17-19 jump (see JUMP).
    SPRITE_ANIMS[0] = {2: walk(4), 23: walk(1, 3), 163: walk(1, 3), 17: JUMP, 18: JUMP, 19: walk(2),
                      37: 5}                        # using a mini-game object starts it on aframe 4
    # Aframes the player's code acts on: a grenade leaves the hand on aframe 6 of 94/151, attack
    # sounds on aframes 4-11 of 50, 59-61, 93, 127, 128, 144, 167, the shadow skips aframe 6 of 26.
    SPRITE_ANIMS[0].update({94: 7, 151: 7, 50: 9, 59: 9, 60: 5, 61: 7, 93: 5, 127: 12, 128: 5, 144: 5,
                            167: 5, 26: 7})
    # Enemies patrol; they shoot on aframe 4 of 8, 14; at close range they step in (80) and hit on
    # aframe 7, from where a combo pushed them (three tiles).
    SPRITE_ANIMS[1] = {2: walk(2), 8: 6, 14: 6, 80: walk(2, 8)}
    SPRITE_ANIM_LENGTH.update({0: 4, 1: 4, 29: 8})   # fighters: time for a combo's next press
    SPRITE_ANIMS[29] = {29: 20}                       # the final boss falls for 16 frames, then the level ends
    SPRITE_ANIMS[10] = {2: 6}                         # a box gives its item on aframe 4 of its opening
    for i in (0, 1, 2, 5, 7, 9, 10):
        LEVELS[i] = foot_level(i, scene=i in (0, 5, 9), grenades=i == 7)
    LEVELS[6] = foot_level(6, dark=True)
    LEVELS[12] = foot_level(12, width=40, height=18, boss=True, scene=True)


# ---- SLOT for the driving levels 3, 4, 8 (types 3/4) and the chase level 11 (type 5) ----
# Add a function here that fills LEVELS[3], LEVELS[4], LEVELS[8], LEVELS[11] with dicts of the
# layout above (default_level(i) gives a start; room() a map), and S2_OVERRIDES for sprites
# #14..#28 if the default boxes do not fit; then call it from write_levels() below, next to
# foot_levels(). Tile bytes index lookup (types 3/5 use bit 7 as flip X); extend TILE_MODULES only
# by appending, as the on-foot maps use modules 0..2.
def road(width, height, walls=2):
    """A road running up the map: walls along both sides and across the top, road (EMPTY) between."""
    t = bytearray([EMPTY] * (width * height))
    for y in range(height):
        for x in range(width):
            if x < walls or x >= width - walls or y == 0:
                t[y * width + x] = WALL
    return bytes(t)


def driving_levels():
    """Levels 3, 4, 8 (driving, player kind 100) and 11 (the chase, player kind 123). All four run up
    a straight road (heading 4 = up); x, y are world units (16 per tile), the road is x 32..160.
    Records: 41/64 player (arg: heading), 51 target (kind 110: flip, anim; fire while one is ahead
    hits it), 59 ramp (kind 118: width, height; driving over it jumps and counts), 11 trigger
    (kind 1025: width, height, command, value, once; command 255 ends the level), 45 boss (kind 104),
    63 chased boss (kind 122: heading, speed row, anim row, -, group), 66 dropper (kind 125, the
    chase needs one)."""
    end = (11, 32, 48, 128, 16, 255, 0, 1)
    for i, targets, ramps in ((3, [(40, 560), (150, 420), (40, 280)], [(32, 480), (32, 200)]),
                              (8, [(150, 560), (40, 400), (150, 240)], [(32, 330), (32, 150)])):
        LEVELS[i] = dict(width=12, height=44, lookup=DEFAULT_LOOKUP, tiles=road(12, 44),
                         objects=[(41, 96, 680, 4)] + [(51, x, y, 0, 0) for x, y in targets]
                         + [(59, x, y, 128, 32) for x, y in ramps] + [end],
                         cutscenes=b'\0\0\0', texts=['Level %d: drive up the road, shoot the targets with fire, '
                                                     'jump the ramps and reach the end.' % (i + 1)])
    # Level 4: the boss (kind 104) keeps level with the player; jumping from the ramp under it wrecks it.
    LEVELS[4] = dict(width=12, height=44, lookup=DEFAULT_LOOKUP, tiles=road(12, 44),
                     objects=[(41, 96, 680, 4), (51, 40, 560, 0, 0), (51, 150, 420, 0, 0),
                              (59, 32, 500, 128, 32), (59, 32, 270, 128, 32), (45, 96, 250), end],
                     cutscenes=b'\0\0\0', texts=['Level 5: drive up the road, shoot the targets and jump '
                                                 'the ramp under the boss to wreck it.'])
    # Level 11: the chased boss (kind 122) drives ahead; each ram costs it 17 health and restarts the
    # 15 s clock; at 0 health its cutscene 0 ends the level (opcode 43 runs command 255). Six rams
    # take six clocks at most: the boss drives about 11 units a frame (2800), 12 fps, so the road
    # holds 6 * (15 s + the 38 frames it speeds off at 3200 after a ram) of its driving, 1100 tiles.
    LEVELS[11] = dict(width=12, height=1100, lookup=DEFAULT_LOOKUP, tiles=road(12, 1100),
                      objects=[(64, 96, 17520, 4), (63, 96, 17400, 4, 1, 0, 0, 0), (66, 96, 17500)],
                      cutscenes=b'\0' + struct.pack('<H', 3) + bytes([43, 255, 0]),
                      texts=['Level 12: catch the boss: hold up to speed up and ram his car before the '
                             'clock runs out.'])
    # The jump off a ramp lasts as long as anim 16 of the vehicle sprite: give it 8 aframes.
    S2_OVERRIDES[15] = box_sprite(0x40A0A0, long_anims={16: 8})


def write_levels():
    foot_levels()
    driving_levels()
    lv = [LEVELS.get(i) or default_level(i) for i in range(13)]
    headers = [struct.pack('<hhB', l['width'], l['height'], len(l['lookup']))
               + b''.join(struct.pack('<h', m) for m in l['lookup']) for l in lv]
    write('l0a', pack(headers + [rle(l['tiles']) for l in lv] + [b'']))
    texts = [strings(l['texts']) for l in lv]
    write('l0b', pack([script(l['objects']) for l in lv] + [l['cutscenes'] for l in lv]
                      + [t[0] for t in texts] + [t[1] for t in texts] + [b'']))
    write('s2', pack([level_sprite(i) for i in range(40)] + [b'']))
    for t in range(6):
        write('t%d' % t, pack([tile_sprite(), b'']))
    for i in range(3):
        write('Lightmask_0%d.png' % (i + 1), light_mask(57 >> i))



def minigames():
    """Mini-game packs. /m1: digit sheet. /m2: lane tap sheet. /m3: mirror sheet, then one record
    list per level 0-2. /m4: region claim sheet; entries 1-5 headers, 6-10 raw cell maps, 11-15
    records of levels 0-4 (the game plays 1-4, level 0 repeats level 1); 16 background tiles;
    17 one attribute byte per background tile (6 = blocked). A record is u8 k, s16 v[k] with
    v = (0, x, y, type, args...), x and y in screen pixels. Sheets: one-colour boxes; module
    (w, h, colour index), palette [clear, colours...]."""
    def rec(*v):
        return struct.pack('<B%dh' % len(v), len(v), *v)

    def box(m, w, h, x=0, y=0):
        """A frame: module m centred on (x, y)."""
        return [(m, x - w // 2, y - h // 2, 0)]

    def sheet(mods, frames, colours, anims, palettes=None):
        return sprite(mods, frames, anims, palettes or [[0] + colours])

    def effects(n, long_anims={}):
        """Anim a plays frame a for four aframes of two ticks: an effect that ends. Anim 0 is one
        aframe of one tick, so a fresh actor (anim 0) counts as finished and is not drawn."""
        return [[(0, 1, 0, 0)]] + [long_anims.get(a, [(a, 2, 0, 0)] * 4) for a in range(1, n)]

    # /m1: frames 0-9 digits 0-9, 10 colon, 11/12 full/empty time icon, 13 percent sign.
    # Palette 1 (red) marks the last ten seconds.
    digit = [(0, 0, 0, 0)]
    write('m1', pack([sheet([(7, 10, 1), (2, 10, 1), (6, 6, 1)],
                            [digit] * 10 + [[(1, 2, 0, 0)], [(2, 0, 0, 0)], [(2, 2, 2, 0)], digit],
                            None, [[(0, 1, 0, 0)]], [[0, 0xFFFFFFFF], [0, 0xFFFF4040]]), b'']))

    # /m2, drawn around the screen centre (120, 152): 0 backdrop; 1 + 2 * lane the lane's key pad
    # and 2 + 2 * lane the pad pressed; 17 mover; 18 arrival, 20 press, 21-28 centre, 29 hit and
    # 30 miss flashes; 39/40 empty/full bar cell (15 px apart); 45-52 a new mover's lane start.
    spots = [92, 96, 145, 96, 182, 139, 50, 135, 190, 187, 45, 188, 92, 230, 174, 225]
    starts = [33, 76, 120, 59, 206, 76, 19, 162, 220, 162, 33, 246, 120, 263, 206, 245]
    frames = [box(2, 10, 10)] * 53
    frames[0] = box(0, 240, 304)
    for lane in range(8):
        sx, sy, tx, ty = spots[2 * lane] - 120, spots[2 * lane + 1] - 152, starts[2 * lane] - 120, starts[2 * lane + 1] - 152
        frames[1 + 2 * lane], frames[2 + 2 * lane], frames[45 + lane] = box(1, 16, 16, sx, sy), box(3, 16, 16, sx, sy), box(3, 16, 16, tx, ty)
    for f in [18, 20, 29, 30] + list(range(21, 29)):
        frames[f] = box(3, 16, 16)
    frames[39], frames[40] = [(4, 0, 0, 0)], [(5, 0, 0, 0)]
    write('m2', pack([sheet([(240, 304, 1), (16, 16, 2), (10, 10, 3), (16, 16, 4), (14, 8, 5), (14, 8, 6)], frames,
                            [0xFF182838, 0xFF606060, 0xFFE0A020, 0xFFFFFFFF, 0xFF404040, 0xFFE04040],
                            effects(53)), b'']))

    # /m3: 0-7 a node turned to direction 0-7 (a dot on the side it points to: 0 left, 2 up,
    # 4 right, 6 down), 8/9 a target (two blink colours), 10 hit flash, 11 the beam source's mark,
    # 12 cursor ring, 22 the marker beside the selected node.
    ring = [(4, -11, -11, 0), (4, -11, 9, 0), (5, -11, -9, 0), (5, 9, -9, 0)]
    frames = [box(1, 4, 4)] * 23
    for d in range(8):
        dx, dy = [(-8, 0), (-8, -8), (0, -8), (8, -8), (8, 0), (8, 8), (0, 8), (-8, 8)][d]
        frames[d] = box(0, 12, 12) + box(1, 4, 4, dx, dy)
    frames[8], frames[9], frames[10], frames[11], frames[12], frames[22] = (
        box(2, 10, 10), box(3, 10, 10), box(1, 16, 16), box(1, 6, 6, 10, -82), ring, box(3, 6, 6))
    m3 = sheet([(12, 12, 1), (4, 4, 2), (10, 10, 3), (10, 10, 4), (22, 2, 2), (2, 18, 2)], frames,
               [0xFF80C0FF, 0xFFFFFFFF, 0xFFFF4040, 0xFFFFC040], effects(23, {9: [(12, 3, 0, 0)] * 2}))
    # Node records: (0, x, y, direction, node, up, down, left, right); target records:
    # (0, x, y, 8, move) with move 0 fixed, -2/-1 left/right and 1/2 up/down (16 px each way).
    # The beam starts at (130, 70) going down (6); a node turned to d sends a beam coming in
    # going f out going d - f (mod 8); the game selects node 2, 1, 2 in levels 0, 1, 2.
    m3levels = [
        # 0: turn node 2 once (1 -> 2) to send the beam right into the target.
        rec(0, 130, 160, 1, 2, 2, 2, 2, 2) + rec(0, 200, 160, 8, 0),
        # 1: node 1 twice (0 -> 2) sends the beam right across a target to node 0; node 0 once
        # (1 -> 2) sends it down to the second target.
        rec(0, 130, 120, 0, 1, 1, 1, 1, 0) + rec(0, 200, 120, 1, 0, 0, 0, 1, 0)
        + rec(0, 165, 120, 8, 0) + rec(0, 200, 230, 8, 0),
        # 2: node 2 once (5 -> 6) sends the beam left across a target to node 1; node 1 twice
        # (0 -> 2) sends it up to a target moving up and down; node 0 is a decoy.
        rec(0, 130, 200, 5, 2, 2, 2, 1, 0) + rec(0, 50, 200, 0, 1, 1, 1, 1, 2)
        + rec(0, 210, 200, 0, 0, 0, 0, 2, 0) + rec(0, 90, 200, 8, 0) + rec(0, 50, 110, 8, 1)]
    write('m3', pack([m3] + m3levels + [b'']))

    # /m4: 0 the player (on grid points), 1 ball taken flash, 2/3 ball (two blink colours),
    # 4 life lost flash, 9/10 an open/claimed cell (22 px, from its top-left corner), 22-24 lives
    # left 1-3. Anim 0 is the life lost flash, 1 the ball taken flash, 2 the ball (two aframes).
    frames = [box(0, 8, 8)] * 25
    frames[1], frames[2], frames[3], frames[4] = box(4, 16, 16), box(1, 8, 8), box(2, 8, 8), box(3, 20, 20)
    frames[9], frames[10] = [(5, 1, 1, 0)], [(6, 1, 1, 0)]
    for n in range(3):
        frames[22 + n] = [(0, 12 * i - 4, -4, 0) for i in range(n + 1)]
    m4 = sheet([(8, 8, 1), (8, 8, 2), (8, 8, 3), (20, 20, 4), (16, 16, 5), (21, 21, 6), (21, 21, 7)], frames,
               [0xFFFFFFFF, 0xFFFF4040, 0xFFFFC040, 0xFFFF0000, 0xFFFFFF80, 0xFF203050, 0xFF40A060],
               [[(4, 2, 0, 0)] * 4, [(1, 2, 0, 0)] * 4, [(2, 2, 0, 0), (3, 2, 0, 0)]])
    tiles = sheet([(22, 22, 1), (22, 22, 2)], [[(0, 0, 0, 0)]], [0xFF101828, 0xFF706050], [[(0, 1, 0, 0)]])

    def field(cols, rows, c0, r0, c1, r1):
        """Header (cols, rows, 2 tiles: 0 open -> background 0, 1 wall -> background 1) and the
        raw map: open cells c0..c1 x r0..r1 inside walls."""
        head = struct.pack('<hhBhh', cols, rows, 2, 0, 1)
        cells = bytes(0 if c0 <= c <= c1 and r0 <= r <= r1 else 1 for r in range(rows) for c in range(cols))
        return head, cells

    def ball(x, y, speed, x0, x1, y0, y1, mode=1):
        """Mode 1 bounces between x0..x1 and y0..y1 (an axis with equal limits stays put).
        Mode 2 crawls along walls from a grid point, going left (speed > 0) or right (-speed)."""
        return rec(0, x, y, 2, speed, x0, x1, y0, y1, mode)

    # Claim cells by walking a path across open ground from wall to wall: the smaller side is
    # taken; all but 9 cells taken wins; a ball within 10 px of the player or on the unfinished
    # path costs one of 3 lives. The player starts at the (0, x, y, 0) record.
    levels = [
        # 1: 6 x 3 cells; one path down x = 88 takes 9 and wins; a ball guards y = 88 on the right.
        (field(8, 6, 1, 2, 6, 4), rec(0, 22, 44, 0) + ball(130, 88, 2, 112, 150, 88, 88)),
        # 2: 8 x 5 cells, two balls.
        (field(10, 8, 1, 2, 8, 6), rec(0, 22, 44, 0) + ball(60, 88, 2, 24, 174, 88, 88)
         + ball(132, 100, 3, 132, 132, 46, 152)),
        # 3: 8 x 7 cells, a diagonal ball and two straight ones.
        (field(10, 10, 1, 2, 8, 8), rec(0, 22, 44, 0) + ball(100, 100, 2, 30, 170, 50, 190)
         + ball(40, 154, 3, 24, 174, 154, 154) + ball(154, 60, 2, 154, 154, 46, 196)),
        # 4: 9 x 8 cells, three balls and one crawling along the walls.
        (field(11, 11, 1, 2, 9, 9), rec(0, 22, 44, 0) + ball(100, 120, 2, 30, 190, 50, 200)
         + ball(66, 80, 3, 66, 66, 46, 218) + ball(40, 176, 2, 24, 196, 176, 176)
         + ball(220, 220, 2, 0, 0, 0, 0, 2))]
    levels = levels[:1] + levels
    write('m4', pack([m4] + [lv[0][0] for lv in levels] + [lv[0][1] for lv in levels] + [lv[1] for lv in levels]
                     + [tiles, bytes([0, 6]), b'']))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    startup()
    write_levels()
    minigames()
