#!/usr/bin/env python3
"""Builds the game's data files from the text sources next to this script.

Usage: python3 src/main/data/pack.py <output-dir>

Writes <output-dir>/0 .. /54 and <output-dir>/terrain.mda. Each numbered file holds the
resources of its group in index order (group sizes as in GameCanvas.initTables). Each resource
is a varint of (1 + payload length), a type byte and the payload; a varint is big-endian in
7-bit groups with the top bit set on every byte but the last. Type 3 is a string list
(varint count, then varint length + bytes per string), type 4 a PNG image, type 0 raw bytes.
"""
import os
import struct
import sys
import zlib

SRC = os.path.dirname(os.path.abspath(__file__))
GROUPS = [1] * 44 + [38, 1, 1, 1, 1, 62, 61, 1, 27, 1, 1]   # resources per file, 239 in all


def varint(n):
   out = [n & 127]
   n >>= 7
   while n:
      out.insert(0, 128 | (n & 127))
      n >>= 7
   return bytes(out)


def lines(name):
   """Lines of a source file without comments ('#' at the start) and blank lines."""
   with open(os.path.join(SRC, name)) as f:
      return [l.rstrip('\n') for l in f if l.strip() and not l.startswith('#')]


# ---- strings ----------------------------------------------------------------------------------

def string_list(strings):
   out = varint(len(strings))
   for s in strings:
      b = s.encode('ascii')
      assert all(32 <= c <= 126 for c in b), s
      out += varint(len(b)) + b
   return out


def read_strings():
   tables, cur = {}, None
   for l in lines('strings.txt'):
      if l.startswith('['):
         cur = tables.setdefault(int(l[1:l.index(']')]), {})
         continue
      num, _, text = l.partition(' ')
      if len(text) >= 2 and text[0] == '"' and text[-1] == '"':
         text = text[1:-1]
      cur[int(num)] = text
   return {t: [e.get(i, '') for i in range(max(e) + 1)] for t, e in tables.items()}


# ---- teams ------------------------------------------------------------------------------------

def read_teams():
   teams = []
   for l in lines('teams.txt'):
      f = l.split()
      if f[0] == 'team':
         teams.append({'abbr': f[1], 'name': f[2], 'home': int(f[3], 16), 'away': int(f[4], 16),
                       'players': []})
      elif f[0] == 'rating':
         teams[-1]['rating'] = [int(v) for v in f[1:6]]
      else:
         teams[-1]['players'].append((f[0], int(f[1]), f[2]) + tuple(int(v) for v in f[3:]))
   return teams


def team_data(players):
   out = b''
   for j, p in enumerate(players):
      name, pos, hand, pw, cn, sp, ar, hr, ab, h, d2, d3, bb, sb, rbi, so, skin = p[:17]
      left = 1 if hand == 'L' else 0
      assert ab >= 1 and h >= 1 and d2 + d3 + hr <= h, name
      w0 = left << 31 | pw << 26 | cn << 21 | ar << 16 | sp << 11 | pos << 7 | hr
      w1 = bb << 25 | sb << 19 | ab << 9 | h
      out += struct.pack('>IIBBBB', w0, w1, d2 << 2 | skin, d3, rbi, so)
      if j >= 11:
         g, ip, w, l, era, stamina = p[17:23]
         pitches, k = p[23:31], p[31]
         assert stamina >= 1 and any(pitches), name
         c0 = g << 25 | ip << 17 | w << 12 | l << 7 | era
         c1 = stamina << 21 | pitches[0] << 16 | pitches[1] << 11 | pitches[2] << 6 | pitches[3] << 1 | left
         c2 = pitches[4] << 15 | pitches[5] << 10 | pitches[6] << 5 | pitches[7]
         out += struct.pack('>IIIB', c0, c1, c2, k)
   assert len(out) == 357
   return out


def palette(rgb):
   """65 ARGB colours: 0 transparent, 1-33 the uniform, 34-38 skin, 39-64 the uniform again."""
   skin = [0xffe0a878, 0xffc89060, 0xffa87048, 0xff885030, 0xff603820]
   cols = [0] + [0xff000000 | rgb] * 33 + skin + [0xff000000 | rgb] * 26
   return struct.pack('>65I', *cols)


# ---- images and sounds ------------------------------------------------------------------------

def png(w, h, rgb):
   def chunk(kind, data):
      return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
   row = b'\0' + struct.pack('>I', rgb)[1:] * w
   return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
           + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def wav():
   samples = b'\x80' * 800                           # 0.1 s of 8-bit mono silence at 8 kHz
   return (b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt '
           + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
           + b'data' + struct.pack('<I', len(samples)) + samples)


def midi():
   # one track: a zero-velocity note and end of track after a quarter note
   track = b'\x00\x90\x3c\x00\x60\x80\x3c\x00\x00\xff\x2f\x00'
   return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---- sprites ----------------------------------------------------------------------------------

def read_font():
   # the comment lines come before the first glyph; glyph rows may start with '#'
   glyphs = []
   with open(os.path.join(SRC, 'font.txt')) as f:
      for l in f.read().split('\n'):
         if l.startswith('=') and len(l) == 2:
            glyphs.append((l[1], []))
         elif glyphs and l:
            glyphs[-1][1].append(l)
   return glyphs


def glyph_bitmaps(font, bold):
   """(width, height, rows of 0/1) per glyph; blank side columns trimmed; the small font keeps one
   blank column on each side (its letter spacing is -1), the large font is drawn bold: a glyph of
   3 columns first gets its middle column twice, and bolding leaves a one-column gap open."""
   out = []
   for ch, rows in font:
      cols = [x for x in range(5) if any(r[x] == '#' for r in rows)]
      lo, hi = min(cols), max(cols)
      bits = [[1 if r[x] == '#' else 0 for x in range(lo, hi + 1)] for r in rows]
      if bold:
         if len(bits[0]) == 3:
            bits = [[r[0], r[1], r[1], r[2]] for r in bits]
         bits = [[b | (x > 0 and r[x - 1] and not (x + 1 < len(r) and r[x + 1])) for x, b in enumerate(r + [0])]
                 for r in bits]
      else:
         bits = [[0] + r + [0] for r in bits]
      out.append((len(bits[0]), len(bits), bits))
   return out


def sprite(spec, font=None, bold=False):
   """A sprite in the layout of the comment at the top of Sprite.java (see sprites.txt): flat
   modules, or the glyph bitmaps of the font; frame i = module i, one frame per animation step."""
   get = lambda k, d: int(spec.get(k, d))
   colours = [int(c, 16) for c in spec.get('c', '808080').split(',')]
   pals = get('p', 6)
   if font:
      modules = glyph_bitmaps(font, bold)
   else:
      modules = [(get('w%d' % i, get('w', 8)), get('h%d' % i, get('h', 8)), None) for i in range(get('m', 16))]
   nf = len(modules) if font else get('f', 16)
   na, al = (int(v) for v in spec.get('a', '8x4').split('x'))
   dur = get('d', 2)
   out = struct.pack('>BBBBHHHB', 0x53, 1, pals, 2, len(modules), nf, na, 1 if font else 0)
   for k in range(pals):
      out += struct.pack('>II', 0, 0xff000000 | colours[k % len(colours)])
   for w, h, _ in modules:
      out += struct.pack('>BB', w, h)
   for i in range(nf):
      out += struct.pack('>BHbbB', 1, i % len(modules), get('x%d' % i, 0), get('y%d' % i, 0), 0)
   for n in range(na):
      length = get('a%d' % n, al)
      out += struct.pack('>B', length)
      for k in range(length):
         out += struct.pack('>HBbbB', (n * al + k) % nf, dur, 0, 0, 0)
   for w, h, bits in (modules if font else []):
      for row in bits:
         row = row + [0] * (-len(row) % 8)
         out += bytes(int(''.join(map(str, row[x:x + 8])), 2) for x in range(0, len(row), 8))
   return out


def read_sprites():
   specs = {}
   for l in lines('sprites.txt'):
      f = l.split()
      spec = {}
      for kv in f[1:]:
         k, _, v = kv.partition('=')
         spec[k] = v
      specs[int(f[0])] = spec
   return specs


# ---- everything -------------------------------------------------------------------------------

def build():
   res = {}
   raw = lambda data: (0, data)
   strings = read_strings()
   teams = read_teams()
   for t, tab in strings.items():
      res[t] = (3, string_list(tab))
   for t, team in enumerate(teams):
      res[86 + t] = (3, string_list([p[0] for p in team['players']]))
      res[117 + t] = raw(team_data(team['players']))
      res[148 + 2 * t] = raw(palette(team['home']))
      res[149 + 2 * t] = raw(palette(team['away']))
   res[116] = (3, string_list([t['name'] for t in teams] + [t['abbr'] for t in teams]))
   res[147] = raw(bytes(v for t in teams for v in t['rating']))
   res[208] = raw(bytes(2 * t for t in range(30)))
   for i in range(44, 61):
      res[i] = raw(midi())
   for i in range(74, 82):
      res[i] = raw(wav())
   # images: index -> (width, height, colour)
   images = {61: (128, 76, 0x204020), 62: (16, 8, 0x3c8c3c), 63: (32, 32, 0x404040),
             64: (32, 32, 0x404040), 65: (16, 32, 0x3c8c3c), 66: (32, 32, 0x404040),
             67: (32, 32, 0x303030), 68: (1, 1, 0), 69: (32, 32, 0x806020), 70: (32, 32, 0x806020),
             71: (32, 32, 0x806020), 72: (128, 116, 0x203040), 73: (128, 116, 0x402020)}
   for i, (w, h, c) in images.items():
      res[i] = (4, png(w, h, c))
   glyphs = read_font()
   # glyph map: character 32 + i -> module of the font sprites, 99 for the space
   order = [g[0] for g in glyphs]
   res[236] = raw(bytes([99] + [order.index(chr(c)) if chr(c) in order else 99 for c in range(33, 128)]))
   with open(os.path.join(SRC, 'actors.txt')) as f:
      values = [int(v) for l in f for v in l.split('#')[0].split()]
   res[39] = raw(b''.join(struct.pack('>h', v) for v in values))
   for i, spec in read_sprites().items():
      res[i] = raw(sprite(spec, glyphs if 'font' in spec else None, 'bold' in spec))
   assert sorted(res) == list(range(239)), sorted(set(range(239)) - set(res))
   return res


def main():
   out = sys.argv[1]
   os.makedirs(out, exist_ok=True)
   res = build()
   index = 0
   for n, count in enumerate(GROUPS):
      data = b''
      for i in range(index, index + count):
         kind, payload = res[i]
         data += varint(len(payload) + 1) + bytes([kind]) + payload
      index += count
      with open(os.path.join(out, str(n)), 'wb') as f:
         f.write(data)
   # terrain: 47 rows of 53 tile numbers of image 62; tile 0 everywhere
   with open(os.path.join(out, 'terrain.mda'), 'wb') as f:
      f.write(bytes(47 * 53))


if __name__ == '__main__':
   main()
