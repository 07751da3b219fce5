#!/usr/bin/env python3
"""Writes the game's binary resources to src/main/resources/res/ (python3 standard library only).

Every resource is /res/<name>.png whatever it holds:
- placeholder images: blank PNGs of flat colours in the sizes and frame counts the code needs (no art);
- animation sheets in the layout Sprite.loadSheet reads (image <afile>00_.png + sheet <afile>.png);
- tables in the layout UiHelper.loadTable/loadRecord read; maps in the layout GameMap.loadMapData reads;
- the title music w_start1 as a small format-0 MIDI file.
The scripts (UTF-8 text) are plain files in the same folder and are not written here.
Run: python3 tools/gen_res.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def put(name, data):
    with open(os.path.join(OUT, name + '.png'), 'wb') as f:
        f.write(data)


def s8(s):
    b = s.encode('utf-8')
    return bytes([len(b)]) + b


def s16(s):
    b = s.encode('utf-8')
    return struct.pack('>h', len(b)) + b


# ---------------------------------------------------------------- images
def png(w, h, rects):
    """RGBA image of size w x h, transparent, filled with rects [(x, y, w, h, 0xAARRGGBB)]."""
    rows = [bytearray(4 * w) for _ in range(h)]
    for x, y, rw, rh, c in rects:
        x0, x1 = max(0, x), min(w, x + rw)
        px = struct.pack('>I', ((c & 0xFFFFFF) << 8) | (c >> 24 & 0xFF)) * (x1 - x0)
        for yy in range(max(0, y), min(h, y + rh)):
            rows[yy][4 * x0:4 * x1] = px
    raw = b''.join(b'\0' + bytes(r) for r in rows)

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def solid(name, w, h, c):
    put(name, png(w, h, [(0, 0, w, h, c)]))


def strip(name, fw, fh, colours, cols=0):
    """Frames of fw x fh, `cols` across (default all in one row), each a flat colour with a darker border."""
    cols = cols or len(colours)
    rects = []
    for i, c in enumerate(colours):
        x, y = i % cols * fw, i // cols * fh
        rects += [(x, y, fw, fh, dark(c)), (x + 1, y + 1, fw - 2, fh - 2, c)]
    put(name, png(fw * cols, fh * ((len(colours) + cols - 1) // cols), rects))


def dark(c):
    return (c & 0xFF000000) | ((c >> 1) & 0x7F7F7F)


def atlas(cells):
    """cells [(w, h, [(x, y, w, h, colour)])] laid left to right -> (png bytes, module rects)."""
    x, rects, mods = 0, [], []
    for w, h, parts in cells:
        mods.append((x, 0, w, h))
        rects += [(x + px, py, pw, ph, c) for px, py, pw, ph, c in parts]
        x += w
    return png(x, max(c[1] for c in cells), rects), mods


# ---------------------------------------------------------------- animation sheets (Sprite.loadSheet)
NOATK = (0, 0, 0, 0)


def sheet(w, h, mods, frames, actions):
    """frames [(flags, body(4), atk(4), [(module, dx, dy, transform)])]; actions [(id, [frame index])].
    flags bit0 damage frame, bit1 screen effect 8, bit2 screen effect 5; boxes relative to the foot point."""
    b = struct.pack('>Hhh', 1, w, h) + struct.pack('>H', len(mods))
    b += b''.join(struct.pack('>4h', *m) for m in mods)
    b += struct.pack('>H', len(frames))
    for flags, body, atk, pieces in frames:
        b += struct.pack('>B8hB', flags, *(tuple(body) + tuple(atk) + (len(pieces),)))
        b += b''.join(struct.pack('>4h', *p) for p in pieces)
    b += struct.pack('>H', len(actions))
    for aid, idx in actions:
        b += struct.pack('>hB', aid, len(idx)) + struct.pack('>%dH' % len(idx), *idx)
    return b


def anim(name, w, h, colours, nframes, ids=(0,)):
    """Non-directional animation: frame k shows module k % len(colours), bottom-centred on the foot point."""
    img, mods = atlas([(w, h, [(0, 0, w, h, c)]) for c in colours])
    frames = [(0, (-w // 2, -h, w, h), NOATK, [(k % len(colours), -w // 2, -h, 0)]) for k in range(nframes)]
    put(name + '00_', img)
    put(name, sheet(w, h, mods, frames, [(i, list(range(nframes))) for i in ids]))


BODY = (-12, -44, 24, 44)
# per direction (0 up, 1 down, 2 left, 3 right): weapon piece (module, dx, dy, transform), attack box, facing mark
WEAPON = {0: (7, -4, -72, 0), 1: (7, -4, -8, 0), 2: (6, -40, -32, 0), 3: (6, 16, -32, 0)}
ATK = {0: (-16, -72, 32, 40), 1: (-16, -24, 32, 44), 2: (-48, -44, 40, 32), 3: (8, -44, 40, 32)}
MARK = {0: (12, 2, 8, 8), 1: (12, 38, 8, 8), 2: (2, 20, 8, 8), 3: (22, 20, 8, 8)}


def character(name, colour, acts):
    """Character 32x48 drawn on the foot point; modules 0-3 facing up/down/left/right (a dark mark on the facing
    side), 4 hurt, 5 dead (lying), 6 weapon across, 7 weapon upright.
    acts [(first id, kind)]: ids first..first+3 per direction, or one id for kinds 'dead' and 'front' (standing,
    facing down: the still picture of the character screen)."""
    cells = [(32, 48, [(0, 0, 32, 48, colour), MARK[d] + (dark(colour),)]) for d in range(4)]
    cells += [(32, 48, [(0, 0, 32, 48, 0xFFFF6060)]), (48, 24, [(0, 0, 48, 24, 0xFF808080)]),
              (24, 8, [(0, 0, 24, 8, 0xFFFFFF80)]), (8, 24, [(0, 0, 8, 24, 0xFFFFFF80)])]
    img, mods = atlas(cells)
    frames, actions = [], []

    def frame(d, dy=0, flags=0, weapon=False, hurt=False):
        pieces = [(4 if hurt else d, -16, -48 + dy, 0)]
        if weapon:
            pieces.append(WEAPON[d])
        frames.append((flags, BODY, ATK[d] if flags & 1 else NOATK, pieces))
        return len(frames) - 1

    for first, kind in acts:
        if kind == 'dead':
            frames.append((0, (-24, -24, 48, 24), NOATK, [(5, -24, -24, 0)]))
            actions.append((first, [len(frames) - 1] * 3))
            continue
        for d in range(4):
            if kind == 'front' and d != 1:
                continue
            if kind in ('stand', 'front'):
                a, b = frame(d), frame(d, -1)
                seq = [a] * 4 + [b] * 4
            elif kind == 'walk':
                a, b = frame(d), frame(d, -3)
                seq = [a, a, b, b]
            elif kind == 'hurt':
                seq = [frame(d, hurt=True)] * 3
            elif kind == 'cast':
                a, b = frame(d), frame(d, -4, weapon=True)
                seq = [a, b, a, b, a, b]
            elif kind == 'dash':
                a, b = frame(d, flags=1, weapon=True), frame(d, -2, weapon=True)
                seq = [a, b, a, b, a, b]
            else:  # attack: wind-up, strike (damage frame), follow-through
                a = frame(d)
                s = frame(d, flags=1 | (2 if kind == 'attack3' else 0) | (4 if kind == 'attackB' else 0), weapon=True)
                f = frame(d, -2, weapon=True)
                seq = [a, s, f, f]
            actions.append((first if kind == 'front' else first + d, seq))
    put(name + '00_', img)
    put(name, sheet(32, 48, mods, frames, actions))


FIGHTER = [(1, 'stand'), (21, 'walk'), (31, 'hurt'), (41, 'attack'), (51, 'walk'), (61, 'dash'), (71, 'attack'),
           (81, 'attack'), (91, 'attack3'), (101, 'cast'), (141, 'dead')]


def effect(name, colour, moving, nframes, dmg):
    """Skill effect, actions 0-3 by the caster's direction; a bolt that flies forward (moving) or a ring
    around the caster; its attack box is where it is drawn."""
    size = 24 if moving else 64
    img, mods = atlas([(size, size, [(0, 0, size, size, colour)]),
                       (size, size, [(0, 0, size, size, dark(colour))])])
    frames, actions = [], []
    for d in range(4):
        seq = []
        for k in range(nframes):
            if moving:
                dist = 16 + 10 * k
                cx, cy = {0: (0, -24 - dist), 1: (0, -24 + dist), 2: (-dist, -24), 3: (dist, -24)}[d]
                x, y = cx - 12, cy - 12
            else:
                x, y = -32, -56
            box = (x, y, size, size)
            frames.append((1 if k in dmg else 0, box, box if k in dmg else NOATK, [(k % 2, x, y, 0)]))
            seq.append(len(frames) - 1)
        actions.append((d, seq))
    put(name + '00_', img)
    put(name, sheet(size, size, mods, frames, actions))


def digits():
    """num_: actions 0..3 (damage styles), frames 0-9 the digits and 10 '-'; 8x12 each."""
    cells = [(8, 12, [(0, 0, 8, 12, c if n % 2 == 0 else dark(c))])
             for c in (0xFFFFFFFF, 0xFFFF4040, 0xFF40FF40, 0xFFFFA020) for n in range(11)]
    img, mods = atlas(cells)
    frames = [(0, (-4, -12, 8, 12), NOATK, [(m, -4, -12, 0)]) for m in range(len(mods))]
    put('num_00_', img)
    put('num_', sheet(8, 12, mods, frames, [(a, list(range(a * 11, a * 11 + 11))) for a in range(4)]))


# ---------------------------------------------------------------- tables (UiHelper.loadTable / loadRecord)
def table(name, cols, rows, index):
    """cols: field names (ASCII); rows: values; index: names of the int columns to index (sorted by key)."""
    b = bytes([len(cols)]) + b''.join(s8(c) for c in cols)
    b += struct.pack('>HB', len(rows), len(index))
    secs = []
    for c in index:
        i = cols.index(c)
        keys = sorted((int(r[i]), n) for n, r in enumerate(rows))
        secs.append((i, b''.join(struct.pack('>iH', k, n) for k, n in keys)))
    b += b''.join(struct.pack('>BH', i, len(d)) for i, d in secs) + b''.join(d for i, d in secs)
    recs = ['@'.join(str(v) for v in r).encode('utf-8') for r in rows]
    put(name, b + b''.join(struct.pack('>H', len(r)) for r in recs) + b''.join(recs))


ITEM = ['id', 'name', 'type', 'desc', 'imgIndex', 'buyPrice', 'sellPrice', 'carttonName']
DRUG = ITEM + ['userLv', 'hp+', 'sp+', 'dp+', 'hit+', 'hpMax+', 'keepTime', 'canUse', 'takeWay']


def drug(i, name, typ, desc, buy, sell, hp=0, sp=0, dp=0, hit=0, hpmax=0, keep=0, use=1, take=0, lv=1):
    return [i, name, typ, desc, i % 12, buy, sell, name, lv, hp, sp, dp, hit, hpmax, keep, use, take]


EQUIP = ITEM + ['suitId', 'groupId', 'attr', 'attrMin', 'attrMax', 'stolenHp', 'quality', 'addHp', 'addSp',
                'hpSpeed', 'spSpeed', 'hpMaxAdd', 'spMaxAdd', 'ignoreDp', 'dodgeRate', 'hitRate', 'igonreAp',
                'addAp', 'addDp', 'userLv', 'takeWay']


def equip(i, name, typ, desc, buy, attr, lv=1, quality=0, take=0, amin=0, amax=0, **kw):
    row = [i, name, typ, desc, i % 12, buy, buy // 5, name, 0, typ, attr, amin, amax]
    return row + [quality if k == 'quality' else kw.get(k, 0) for k in EQUIP[13:-2]] + [lv, take]


SKILL = ITEM + ['kind', 'effectId', 'resId', 'animFile', 'frameStart', 'range', 'buffId', 'spCost', 'cooldownMs',
                'power', 'phase']


def skill(i, name, desc, kind, anim_file='', effect_id=0, frame_start=0, rng=0, buff=0, sp=0, cd=0, power=0,
          phase=0):
    res = anim_file + '00_' if anim_file else ''
    return [i, name, 9, desc, i, 0, 0, name, kind, effect_id, res, anim_file, frame_start, rng, buff, sp, cd, power,
            phase]


# ---------------------------------------------------------------- maps (GameMap.loadMapData)
def obj(oid, typ, res, x, y, w=32, h=48, name='', text='', aid=0, pad=None, foot=None, props=''):
    return dict(id=oid, type=typ, res=res, x=x, y=y, w=w, h=h, name=name, text=text, aid=aid, pad=pad,
                foot=foot, props=props)


def mapfile(name, title, script, grid, layers):
    rows, cols = len(grid), len(grid[0])
    b = bytes(5) + bytes([0, 1, 1]) + s8(title) + bytes([cols, rows, 16, 16]) + s8(script)
    b += bytes([len(layers), 0]) + s16('tiles|0')
    cells = [t for row in grid for t in row] + [1]
    b += bytes(((8 if cells[i] in (0, 2) else 0) << 4) | (8 if cells[i + 1] in (0, 2) and i + 1 < rows * cols else 0)
               for i in range(0, rows * cols, 2))
    b += b''.join(struct.pack('>h', t) for t in cells[:rows * cols])
    for ltype, objs in layers:
        b += struct.pack('>bh', ltype, len(objs))
        for o in objs:
            t = o['type']
            b += bytes([o['id'], (0x80 if o['name'] else 0) | (0x40 if o['text'] else 0) | t])
            if o['name']:
                b += s8(o['name'])
            if t < 6 or t >= 9:
                b += s8(o['res'])
            b += struct.pack('>4h', o['x'], o['y'], o['w'], o['h'])
            if o['text']:
                b += s8(o['text'])
            b += bytes([(0x80 if o['props'] else 0) | (0x40 if o['foot'] is not None else 0)
                        | (0x20 if o['pad'] else 0) | 0x10])
            if 0 < t < 6 or t >= 9:
                b += struct.pack('>h', o['aid'])
            if o['pad']:
                b += struct.pack('>4h', *o['pad'])
            if o['foot'] is not None:
                b += struct.pack('>h', o['foot'])
            if o['props']:
                b += s16(o['props'])
    put(name, b + b'\0')


def grid(cols, rows, fills):
    """Tile ids: 0 grass, 1 wall, 2 road, 3 water; a wall border; fills [(tile, col0, row0, col1, row1)]."""
    g = [[1 if r in (0, rows - 1) or c in (0, cols - 1) else 0 for c in range(cols)] for r in range(rows)]
    for t, c0, r0, c1, r1 in fills:
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                g[r][c] = t
    return g


# ---------------------------------------------------------------- MIDI (title music)
def midi(notes):
    trk = b'\0\xff\x51\x03\x07\xa1\x20' + b'\0\xc0\x49'
    for n in notes:
        trk += bytes([0, 0x90, n, 0x60, 0x60, 0x80, n, 0])
    trk += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def main():
    os.makedirs(OUT, exist_ok=True)
    # title, splash and frame pieces
    solid('ui_logo', 120, 60, 0xFFE0E0E0)
    solid('logo4', 160, 80, 0xFFF0F0F0)
    put('ui_m1', png(240, 400, [(0, 0, 240, 400, 0xFF1C2A4A), (0, 240, 240, 160, 0xFF2E4A30)]))
    put('ui_m5', png(96, 112, [(0, 16 * i, 96, 16, 0xFFC8A050 if i % 2 == 0 else 0xFFA08030) for i in range(7)]))
    solid('ui_m11', 60, 30, 0xFF704820)
    solid('ui_m12', 12, 16, 0xFFFFD040)
    for i, c in enumerate([0xFF403060, 0xFF604030, 0xFF305060]):
        solid('ui_start%d' % i, 240, 160, c)
    strip('ui1010', 10, 10, [0xFFC09040] * 8)
    solid('ui_bg', 16, 16, 0xFF202838)
    put('ui_button', png(45, 27, [(0, 0, 45, 27, 0xFF806030), (2, 2, 41, 23, 0xFF504020)]))
    strip('ui1022', 16, 22, [0xFF905020, 0xFF703818])
    strip('ui4', 10, 10, [0xFFD0D0D0, 0xFF909090, 0xFF606060, 0xFF909090, 0xFFD0D0D0])
    solid('ui1027', 16, 16, 0xFFFFE080)
    solid('ui_exit', 120, 80, 0xFF603020)
    solid('ui1026', 200, 120, 0xFF302018)
    # menus and HUD
    strip('ui_slct', 16, 22, [0xFF2060A0, 0xFF3070B0])
    solid('ui_arrow', 8, 12, 0xFFFFD040)
    solid('ui_danlu', 48, 48, 0xFF905030)
    put('ui_map', png(320, 400, [(0, 0, 320, 400, 0xFF5A7A40), (0, 0, 320, 150, 0xFF6A6A6A),
                                 (140, 150, 40, 250, 0xFF4060A0)]))
    solid('ui_movemap', 16, 24, 0xFFFFD040)
    solid('ui_2011', 56, 100, 0xFF404858)
    strip('ui1', 24, 24, [0xFFE04040, 0xFFE0C040, 0xFF40A0E0, 0xFF40E080, 0xFFC060E0, 0xFFE08040] * 2, 6)
    solid('ui1005', 30, 30, 0xFF303030)
    put('ui1013', png(32, 32, [(0, 0, 32, 32, 0xFFFFE040), (2, 2, 28, 28, 0x00000000)]))
    solid('ui_hero', 40, 40, 0xFF3060C0)
    # map pieces: tiles 0 grass, 1 wall, 2 road, 3 water (16x16); a tree
    put('tiles', png(64, 16, [(16 * i, 0, 16, 16, c) for i, c in
                              enumerate([0xFF3A7D2C, 0xFF6B5B4B, 0xFFC2A366, 0xFF2E5E8E])]
                     + [(16 * i, 0, 2, 2, 0xFF000000) for i in range(4)]))
    put('tree', png(32, 48, [(12, 28, 8, 20, 0xFF6B4A2B), (0, 0, 32, 30, 0xFF1F5F1F)]))

    # animations
    anim('bianfu_', 48, 32, [0xFF302030, 0xFF503050], 12)
    anim('diaoluo_', 16, 16, [0xFFFFD700, 0xFFC09000], 4)
    anim('iguangxiao1_', 16, 16, [0xFFFFFF60, 0xFFFFA020], 4)
    anim('ahuodui_ani', 24, 32, [0xFFFF6020, 0xFFFFA020], 4)
    anim('fight1', 64, 64, [0xFFE0E0FF, 0xFFA0A0FF], 8)
    anim('fight2', 96, 64, [0xFFFFFFFF, 0xFFFFE0A0], 2)
    anim('jiutianshenlei', 64, 96, [0xFFFFFF80, 0xFF8080FF], 6)
    anim('tianfashenfeng', 64, 64, [0xFFA0FFA0, 0xFF60C060], 6)
    anim('zhongdu', 24, 24, [0xFF40C040, 0xFF208020], 4)
    anim('apenxue', 24, 24, [0xFFE02020, 0xFFA01010], 4)
    anim('adie', 24, 24, [0xFFFFC0E0, 0xFFE080C0], 4)
    anim('axiaoniao', 24, 24, [0xFF80C0FF, 0xFF4080C0], 4, ids=(0, 1))
    anim('die_', 32, 16, [0xFFC0C0C0, 0xFF909090], 8)
    anim('levelup_', 48, 16, [0xFFFFD700, 0xFFFFA500], 8)
    anim('combo_', 48, 16, [0xFFFF8000, 0xFFFFB040], 10)
    anim('wudi_', 48, 64, [0x80FFD700, 0x80FFF080], 4)
    digits()
    effect('jianqi_', 0xFF80E0FF, True, 6, (2, 3))
    effect('huti_', 0xA0FFE060, False, 8, (2, 5))
    effect('yaohuo_', 0xFFC040FF, True, 6, (2, 3))
    character('hero_', 0xFF3060C0, [(0, 'front')] + FIGHTER)
    character('guai1_', 0xFFA04020, FIGHTER)
    character('boss1_', 0xFF602080, FIGHTER[:3] + [(41, 'attackB')] + FIGHTER[4:])
    character('npc1_', 0xFF40A0A0, [(501, 'stand'), (511, 'walk'), (0, 'dead')])
    img, mods = atlas([(24, 20, [(0, 0, 24, 20, 0xFF8B5A2B), (0, 8, 24, 2, 0xFF402010)]),
                       (24, 20, [(0, 0, 24, 20, 0xFFE0C060), (0, 0, 24, 6, 0xFF8B5A2B)])])
    put('box_00_', img)
    put('box_', sheet(24, 20, mods, [(0, (-12, -20, 24, 20), NOATK, [(m, -12, -20, 0)]) for m in (0, 1)],
                      [(0, [0]), (1, [1])]))

    # tables
    table('heroLv', ['lv', 'hpBase+', 'spBase+', 'apBase+', 'dpBase+', 'dodgeBase+', 'hitBase+', 'nextLvExp+'],
          [[1, 60, 50, 15, 5, 5, 5, 100]] + [[lv, 20, 10, 3, 2, 1 if lv % 10 == 0 else 0, 1 if lv % 5 == 0 else 0,
                                              100 * lv] for lv in range(2, 61)], ['lv'])
    table('drug', DRUG, [
        drug(1, '小还丹', 5, '恢复100点生命值', 50, 10, hp=100, use=2, take=2),
        drug(2, '大还丹', 5, '恢复300点生命值', 150, 30, hp=300, use=2, take=2),
        drug(3, '九天神雷秘籍', 6, '学习技能九天神雷,3级可学', 500, 100, take=2, lv=3),
        drug(4, '疾风突秘籍', 6, '学习技能疾风突,2级可学', 300, 60, take=2, lv=2),
        drug(6, '清心散', 5, '恢复80点魔法值', 60, 12, sp=80, use=2, take=2),
        drug(7, '回神丹', 5, '恢复200点魔法值', 180, 36, sp=200, use=2, take=2),
        drug(8, '烤肉', 5, '香喷喷的烤肉,恢复150点生命值', 0, 20, hp=150),
        drug(9, '生肉', 12, '妖兽的肉,可以烤成烤肉', 0, 5),
        drug(10, '晶石', 10, '合成宝石的材料', 100, 20, take=2),
        drug(11, '攻击宝石', 11, '炼器武器,增加攻击力', 0, 50),
        drug(12, '暴击宝石', 11, '炼器武器,增加暴击率', 0, 50),
        drug(13, '破甲宝石', 11, '炼器武器,增加无视防御率', 0, 50),
        drug(14, '守护宝石', 11, '炼器防具,增加防御力', 0, 50),
        drug(15, '灵动宝石', 11, '炼器靴子,增加闪避率', 0, 50),
        drug(18, '鹰眼丹', 5, '30分钟内暴击率+20', 200, 40, hit=20, keep=1800000, take=2),
        drug(19, '金刚丹', 5, '30分钟内防御力+100', 200, 40, dp=100, keep=1800000, take=2),
        drug(20, '神力丹', 5, '30分钟内生命上限+500', 200, 40, hpmax=500, keep=1800000, take=2),
        drug(21, '连升三级', 7, '立即提升三级', 2, 0, use=3, take=1),
        drug(22, '世界传送', 7, '开启世界地图传送', 2, 0, use=3, take=1),
        drug(23, '魔法无限', 7, '施放技能不再消耗魔法值', 4, 0, use=3, take=1),
        drug(24, '30000金币', 7, '获得30000金币', 2, 0, use=3, take=1),
        drug(25, '10000金币', 7, '获得10000金币', 1, 0, use=3, take=1),
        drug(26, '经验加成', 7, '杀怪经验提高50%', 2, 0, use=3, take=1),
    ], ['id', 'type', 'takeWay'])
    table('equip', EQUIP, [
        equip(2, '青铜剑', 3, '普通的青铜剑', 100, 8),
        equip(3, '精钢剑', 3, '精钢打造的长剑', 1000, 20, lv=5, quality=1, take=2),
        equip(4, '玄铁剑', 3, '玄铁铸成,削铁如泥', 3000, 30, lv=8, quality=2, amin=0, amax=10, hitRate=5,
              stolenHp=5),
        equip(5, '轩辕剑', 3, '上古神器', 4, 80, lv=10, quality=4, take=1, addAp=20),
        equip(25, '布帽', 1, '普通的布帽', 60, 2),
        equip(26, '铁盔', 1, '结实的铁盔', 400, 6, lv=3, quality=1, take=2, addHp=50, hpSpeed=5),
        equip(49, '布衣', 2, '普通的布衣', 80, 4),
        equip(50, '铁甲', 2, '结实的铁甲', 600, 10, lv=3, quality=1, take=2, hpMaxAdd=100),
        equip(73, '布鞋', 4, '普通的布鞋', 60, 2, dodgeRate=2),
        equip(74, '皮靴', 4, '轻便的皮靴', 400, 5, lv=3, quality=1, take=2, dodgeRate=3, spMaxAdd=30, spSpeed=3),
    ], ['id', 'type', 'takeWay'])
    table('skill', SKILL, [
        skill(1, '剑气斩', '向前方发出剑气,攻击一条线上的敌人', 0, 'jianqi_', sp=10, cd=800, power=25),
        skill(2, '护体罡气', '罡气护体,伤害身边的敌人', 2, 'huti_', sp=15, cd=3000, power=20),
        skill(3, '九天神雷', '召唤天雷轰击全屏', 1, effect_id=3, buff=101, sp=40, cd=10000, power=80, phase=1),
        skill(4, '疾风突', '向前突进,撞击路上的敌人', 3, frame_start=61, rng=8, sp=20, cd=2000, power=30),
        skill(5, '妖火', '妖兽喷出的火焰', 0, 'yaohuo_', cd=3000, power=20),
    ], ['id'])
    table('fb', ['id', 'name', 'desc', 'level'], [
        [0, '护身符', '生命值低于10%时恢复到30%,每10分钟一次', 0],
        [1, '无敌金身', '攻击力提高30%,按*键30秒内刀枪不入', 1],
        [2, '反伤镜', '受到攻击时有30%几率反弹伤害', 2],
        [3, '天罡戒', '永久提升生命上限2000,防御100,暴击20', 3],
    ], ['id'])
    table('hecheng', ['id', 'materialId', 'productId', 'count', 'price', 'probability'],
          [[g - 10, 10, g, 3, 200, 70] for g in range(11, 16)] + [[6, 9, 8, 2, 0, 80]], ['productId', 'materialId'])
    table('qianghua', ['id', 'gemId', 'weaponLv', 'count', 'price', 'addAtr', 'probability', 'type'],
          [[7 * (g - 11) + lv, g, lv, lv, 100 * lv, [5, 2, 2, 5, 2][g - 11], 100 - 10 * (lv - 1), g - 10]
           for g in range(11, 16) for lv in range(1, 8)], ['gemId'])

    # maps: 16x16 tiles. map1 480x400 (hero starts at 80,200), map2 320x240 (smaller than the screen)
    monster = 'lv=1|hp=120|ap=12|dp=2|dodge=5|hit=5|exp=40|speed=3|itemType=%d|itemId=%d'
    pad = (-12, -8, 24, 16)
    # map1's top 4 rows are wall: the camera stops at the map's top, so standing higher the hero (drawn 48 px above
    # his feet) would be off the screen or under the HUD
    mapfile('map1', '青石村', 'm1', grid(30, 25, [(1, 0, 1, 29, 3), (2, 1, 12, 28, 12), (2, 15, 4, 15, 23),
                                              (1, 4, 6, 10, 6), (3, 22, 15, 22, 20), (2, 29, 11, 29, 13)]), [
        (2, [obj(10, 0, 'tree', 260, 90, foot=0)]),
        (3, [obj(2, 2, 'npc1_', 176, 150, name='村长', text='npc1', aid=501, pad=(-10, -8, 20, 16)),
             obj(3, 3, 'box_', 48, 340, 24, 20, text='box1', pad=(-12, -10, 24, 12)),
             obj(4, 5, 'guai1_', 300, 300, text='guai1', aid=1, pad=pad, props=monster % (12, 9)),
             obj(5, 5, 'guai1_', 200, 330, text='guai1', aid=1, pad=pad, props=monster % (5, 1)),
             obj(6, 5, 'guai1_', 400, 80, text='guai1', aid=1, pad=pad, props=monster % (12, 9)),
             obj(7, 4, 'boss1_', 440, 350, name='妖狼王', text='guai1', aid=1, pad=pad,
                 props='lv=3|hp=500|ap=22|dp=6|dodge=5|hit=10|exp=150|speed=2|skill=5|itemType=3|itemId=26')]),
        (4, [obj(8, 6, '', 472, 224, 16, 48, props='cFlag=1|dmapID=2|hx=40|hy=128|hway=3|ctype=1')])])
    mapfile('map2', '落霞山', '', grid(20, 15, [(0, 0, 7, 0, 8), (0, 9, 0, 10, 0), (3, 12, 4, 15, 5)]), [
        (2, [obj(32, 1, 'ahuodui_ani', 240, 200, 24, 32)]),
        (3, [obj(20, 3, 'box_', 280, 60, 24, 20, pad=(-12, -10, 24, 12), props='dropType=3|dropId=4|dropNum=1'),
             obj(23, 3, 'box_', 60, 60, 24, 20, pad=(-12, -10, 24, 12), props='dropType=8|dropNum=20000'),
             obj(21, 5, 'guai1_', 200, 120, text='guai1', aid=1, pad=pad, props=monster % (12, 9)),
             obj(22, 5, 'guai1_', 120, 200, text='guai1', aid=1, pad=pad, props=monster % (5, 6))]),
        (4, [obj(30, 6, '', 8, 144, 16, 48, props='cFlag=1|dmapID=1|hx=440|hy=200|hway=2|ctype=1'),
             obj(31, 6, '', 160, 16, 32, 16, text='door2')])])

    put('w_start1', midi([64, 67, 69, 72, 71, 69, 67, 64, 62, 64, 67, 69, 67, 64, 62, 60]))


if __name__ == '__main__':
    main()
