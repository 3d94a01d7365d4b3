#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the archives /RP<chunk>.rp (resource id =
chunk << 10 | entry) and the help texts /<locale>.txt; also the plain skin of the stand-in device.
All art is placeholder: one plain colour per image."""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


# Sprite set: image id, colour, frame sizes. Frames all start at (0, 0) of the image, which is as
# big as the largest frame. Fields are stored field by field, two bytes each (both header flag
# chars 0 = all field groups present and wide): offset x/y, region x/y, width, height, bounds.
def sprites(img, frames):
    n = len(frames)
    w, h = [f[0] for f in frames], [f[1] for f in frames]
    data = b''.join(struct.pack('>%dh' % n, *f) for f in ([0] * n, [0] * n, [0] * n, [0] * n, w, h,
                                                         [0] * n, [0] * n, w, h))
    return struct.pack('>HBhHH', img, 0, 4 + len(data), 0, n) + data


SPRITES = {  # id: (image id, colour, frames)
    1025: (1026, 0x2060C0, [(120, 40)]),                                  # intro picture
    2049: (2056, 0x404040, [(8, 5)] * 2),                                 # scroll arrows
    2050: (2057, 0xE04040, [(12, 16)] * 4),                               # rising balloons, splash 2
    2051: (2058, 0xF0A020, [(14, 19)] * 28 + [(6, 8), (14, 19)]),         # tiles; 28 is the bomb
    2052: (2059, 0xF0F0F0, [(30, 12)] * 6),                               # clouds
    2054: (2060, 0x20A060, [(16, 16)] * 3 + [(14, 14)] * 2 + [(12, 12), (32, 32), (150, 80)]),
    2055: (2061, 0xC02080, [(140, 50)]),                                  # title picture
    3073: (3074, 0x6040C0, [(6, 14), (4, 14), (6, 14), (120, 24), (10, 10), (10, 10)]),
    4097: (4098, 0x80C0E0, [(18, 18)] * 2 + [(8, 10), (176, 16), (18, 18), (12, 12)]),
    5121: (5127, 0xFFE060, [(14, 19)] * 9),                               # pop animations
    # 5122, 5123, 5126: the dart, aim arrow and trail frames UiHelper draws; 5123 19-22 charged walls
    5122: (5128, 0xA0A0A0, [(16, 16)] * 24),
    5123: (5129, 0x8060A0, [(14, 19)] * 24),
    5124: (5130, 0x40A0A0, [(140, 60)] * 3),                              # perfect-level dialog
    5125: (5131, 0x305070, [(176, 204), (140, 50)]),                      # level-complete backdrop, banner
    5126: (5132, 0x603010, [(12, 12)] * 24),
    6144: (6145, 0xE0E0C0, [(150, 150), (150, 40)]),                      # score table, name box
    7168: (7170, 0xFFFFFF, [(8, 8), (120, 60), (100, 16), (100, 16)]),    # logo
    7169: (7171, 0x4080F0, [(14, 14)] * 3 + [(10, 10)]),                  # soft key icons, tick
    8192: (8193, 0x000000, [(8, 8)]),
}
# The glyph fonts 2053, 3072 and 4096 are left empty: loadSprites gives null and text is drawn with
# the device font.


def u(v):  # SpriteSheet.readUnsigned: 255 escapes to a char
    return bytes([v]) if v < 255 else b'\xff' + struct.pack('>H', v)


def s(v):  # SpriteSheet.readSigned: -128 escapes to a short
    return struct.pack('>b', v) if -128 < v < 128 else b'\x80' + struct.pack('>h', v)


# Animation sheet: sequence i plays its one step for durations[i], loops[i] times, showing group i,
# which draws sprite index g[0] with its top-left at (g[1], g[2]). Steps carry no offsets.
def sheet(loops, durations, groups):
    n = len(loops)
    b = b'\0' + struct.pack('>H', n) + u(1) * n + b''.join(s(l) for l in loops)
    b += b''.join(u(i) for i in range(n)) + b''.join(u(i) for i in range(n)) + s(0) * n * 2
    b += struct.pack('>H', n) + u(1) * n + b'\0' * ((n + 3) // 4)  # one op a group, draw modes 0
    b += b''.join(u(g[0]) for g in groups) + b''.join(s(g[1]) for g in groups)
    b += b''.join(s(g[2]) for g in groups) + u(0) * n  # no points
    return b + struct.pack('>H', n) + b''.join(u(d) for d in durations)


SHEETS = {
    1024: sheet([1], [1500], [(0, 28, 82)]),                     # intro, once
    2048: sheet([1], [3000], [(0, 18, 40)]),                     # title screen, replayed
    5120: sheet([1, 1, 1], [600, 600, 400], [(0, 18, 60), (1, 18, 60), (2, 18, 60)]),
}


def midi(program, notes):  # format 0, one track, 96 ticks a beat
    t = b'\0' + bytes([0xC0, program])
    for note, ticks in notes:
        delta = bytes([0x80 | ticks >> 7, ticks & 127]) if ticks > 127 else bytes([ticks])
        t += b'\0' + bytes([0x90, note, 100]) + delta + bytes([0x80, note, 0])
    t += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(t)) + t


SOUNDS = {  # flag byte 0: played as audio/midi
    8197: midi(0, [(67, 96), (64, 96), (60, 192)]),                        # game over
    8198: midi(0, [(60, 96), (64, 96), (67, 96), (72, 96), (67, 96), (64, 96)]),  # menu, looped
    8199: midi(0, [(72, 48)]),                                             # sound switched on
    8200: midi(115, [(84, 24)]),                                           # dart thrown
    8201: midi(0, [(60, 64), (64, 64), (67, 64), (72, 192)]),              # level complete
}

# Levels: '&'-separated pairs (first value ignored), then name, darts (shot limit), goal (balloons to
# pop) and the 12x9 map, stored column by column. The rows below are top to bottom.
# 1 plain, 2 sparks, 3 extra dart, 5 blast, 6 turns neighbours to walls, 8 arc shot, 9 three darts,
# a bomb; j wall that breaks, k wall, l bouncy wall; 4 start, 0 empty. A straight-up shot at
# high power pops the start column's 7 balloons (13 on 5134 with the blast at its top, 9 on 5135
# with the sparks' neighbours), which reaches each goal.
LEVELS = {
    5133: ('First Pop', 4, 7, ['l0011k11000l', 'l0112121100l', 'l0011111000l', '000013100000',
                               '000001000000', '000001000000', '000001000000', '000001000000',
                               '000004000000']),
    5134: ('Chain Blast', 5, 12, ['01110j011106', '011105018100', '011101011100', 'l0000100000l',
                                  'l0000300000l', 'l0000100000l', '000002000000', '000001000000',
                                  '000004000000']),
    5135: ('Bomb Drop', 6, 9, ['aaa00k00aaa0', '111001001110', '121001001110', '1110j1j01119',
                                '000012100000', 'l0000300000l', 'l0000100000l', '000001000000',
                                '000004000000']),
}


def level(name, darts, goal, rows):
    assert len(rows) == 9 and all(len(r) == 12 for r in rows)
    grid = ''.join(rows[y][x] for x in range(12) for y in range(9))
    return ('level=0&name=%s&darts=%d&goal=%d&map=%s' % (name, darts, goal, grid)).encode('ascii')


# String tables 9216..9220: id: (en, fr, it, de, es). "<br>" breaks a line.
STRINGS = {
    1: ('Enable sound?', 'Activer le son ?', "Attivare l'audio?", 'Ton einschalten?', '¿Activar el sonido?'),
    2: ('Yes', 'Oui', 'Sì', 'Ja', 'Sí'),
    3: ('No', 'Non', 'No', 'Nein', 'No'),
    4: ('Select', 'Choisir', 'Scegli', 'Wählen', 'Elegir'),
    5: ('Continue', 'Continuer', 'Continua', 'Weiter', 'Continuar'),
    6: ('Back', 'Retour', 'Indietro', 'Zurück', 'Atrás'),
    7: ('OK', 'OK', 'OK', 'OK', 'OK'),
    8: ('Exit', 'Quitter', 'Esci', 'Ende', 'Salir'),
    11: ('Play', 'Jouer', 'Gioca', 'Spielen', 'Jugar'),
    12: ('Sound', 'Son', 'Audio', 'Ton', 'Sonido'),
    13: ('High scores', 'Records', 'Record', 'Bestenliste', 'Récords'),
    14: ('Help', 'Aide', 'Aiuto', 'Hilfe', 'Ayuda'),
    15: ('About', 'À propos', 'Info', 'Info', 'Acerca de'),
    16: ('More games', 'Plus de jeux', 'Altri giochi', 'Mehr Spiele', 'Más juegos'),
    17: ('Quit the game?', 'Quitter le jeu ?', 'Uscire dal gioco?', 'Spiel beenden?', '¿Salir del juego?'),
    21: ('New high score!', 'Nouveau record !', 'Nuovo record!', 'Neuer Rekord!', '¡Nuevo récord!'),
    22: ('Enter your name', 'Entrez votre nom', 'Scrivi il tuo nome', 'Name eingeben', 'Escribe tu nombre'),
    23: ('Name', 'Nom', 'Nome', 'Name', 'Nombre'),
    # 24 is also shown without its last three characters, upper-cased, as the score column title.
    24: ('Score : ', 'Score : ', 'Punti : ', 'Punkte : ', 'Puntos : '),
    25: ('Darts : ', 'Dards : ', 'Dardi : ', 'Pfeile : ', 'Dardos : '),
    28: ('Level ', 'Niveau ', 'Livello ', 'Level ', 'Nivel '),
    29: ('complete!', 'terminé !', 'completato!', 'geschafft!', '¡superado!'),
    30: ('Popped: ', 'Éclatés : ', 'Scoppiati: ', 'Geplatzt: ', 'Reventados: '),
    31: ('Out of darts!', 'Plus de dards !', 'Dardi finiti!', 'Keine Pfeile mehr!', '¡Sin dardos!'),
    32: ('Try again', 'Réessayez', 'Riprova', 'Nochmal!', 'Otra vez'),
    34: ('Select level', 'Choix du niveau', 'Scegli livello', 'Level wählen', 'Elige nivel'),
    35: ('version ', 'version ', 'versione ', 'Version ', 'versión '),
    36: ('<br>by ', '<br>par ', '<br>di ', '<br>von ', '<br>de '),
    37: ('<br><br>Pop the balloons with your darts!', '<br><br>Éclatez les ballons avec vos dards !',
         '<br><br>Fai scoppiare i palloncini con i dardi!', '<br><br>Lass die Ballons mit deinen Pfeilen platzen!',
         '<br><br>¡Revienta los globos con tus dardos!'),
    38: ('Save your score?', 'Enregistrer le score ?', 'Salvare il punteggio?', 'Punkte speichern?', '¿Guardar la puntuación?'),
    39: ('Resume', 'Reprendre', 'Riprendi', 'Weiter', 'Seguir'),
    40: ('Sound', 'Son', 'Audio', 'Ton', 'Sonido'),
    41: ('Help', 'Aide', 'Aiuto', 'Hilfe', 'Ayuda'),
    42: ('Quit', 'Quitter', 'Esci', 'Beenden', 'Salir'),
    45: ('Press 5 or OK', 'Appuyez sur 5 ou OK', 'Premi 5 o OK', '5 oder OK drücken', 'Pulsa 5 u OK'),
    46: ('Pop balloons with your darts. Aim with left and right.',
         'Éclatez les ballons avec vos dards. Visez avec gauche et droite.',
         'Fai scoppiare i palloncini con i dardi. Mira con sinistra e destra.',
         'Lass Ballons mit Pfeilen platzen. Ziele mit links und rechts.',
         'Revienta globos con tus dardos. Apunta con izquierda y derecha.'),
    47: ('Hold 5 or OK to build power, let go to throw.',
         'Maintenez 5 ou OK pour la force, relâchez pour lancer.',
         'Tieni premuto 5 o OK per la forza, rilascia per lanciare.',
         'Halte 5 oder OK für Kraft, lass los zum Werfen.',
         'Mantén 5 u OK para la fuerza, suelta para lanzar.'),
    48: ('Pop enough balloons before your darts run out!',
         "Éclatez assez de ballons avant d'être à court de dards !",
         'Fai scoppiare abbastanza palloncini prima di finire i dardi!',
         'Lass genug Ballons platzen, bevor die Pfeile ausgehen!',
         '¡Revienta suficientes globos antes de quedarte sin dardos!'),
    49: ('Hide', 'Cacher', 'Nascondi', 'Zähler', 'Ocultar'),
    50: ('count', 'le compte', 'conteggio', 'ausblenden', 'cuenta'),
    51: ('Congratulations!', 'Félicitations !', 'Complimenti!', 'Glückwunsch!', '¡Enhorabuena!'),
    52: ('All levels done!', 'Tous les niveaux finis !', 'Tutti i livelli finiti!', 'Alle Level geschafft!', '¡Todos los niveles!'),
    53: ('Quit this level?', 'Quitter ce niveau ?', 'Lasciare il livello?', 'Level verlassen?', '¿Dejar el nivel?'),
    56: ('Press 5 or OK', 'Appuyez sur 5 ou OK', 'Premi 5 o OK', '5 oder OK drücken', 'Pulsa 5 u OK'),
    57: ('Keys 2-9 type, # deletes', 'Touches 2-9, # efface', 'Tasti 2-9, # cancella', 'Tasten 2-9, # löscht', 'Teclas 2-9, # borra'),
    58: ('The demo is over. Get the full game?', 'La démo est terminée. Obtenir le jeu complet ?',
         'La demo è finita. Vuoi il gioco completo?', 'Die Demo ist zu Ende. Vollversion holen?',
         'La demo ha terminado. ¿Quieres el juego completo?'),
    59: ('The demo is over. Thanks for playing!', "La démo est terminée. Merci d'avoir joué !",
         'La demo è finita. Grazie per aver giocato!', 'Die Demo ist zu Ende. Danke fürs Spielen!',
         'La demo ha terminado. ¡Gracias por jugar!'),
    60: ('Menu', 'Menu', 'Menu', 'Menü', 'Menú'),
    61: (' on', ' activé', ' sì', ' an', ' sí'),
    62: ('Cheats off', 'Triche désactivée', 'Trucchi disattivati', 'Cheats aus', 'Trucos desactivados'),
    63: (' off', ' coupé', ' no', ' aus', ' no'),
    64: ('DEMO', 'DÉMO', 'DEMO', 'DEMO', 'DEMO'),
    65: ('No scores yet', 'Aucun record', 'Nessun record', 'Noch keine Punkte', 'Sin récords'),
    66: ('Cheats on', 'Triche activée', 'Trucchi attivati', 'Cheats an', 'Trucos activados'),
    67: ('Paused', 'Pause', 'Pausa', 'Pause', 'Pausa'),
    68: ('Visit:<br>', 'Rendez-vous sur :<br>', 'Visita:<br>', 'Besuche:<br>', 'Visita:<br>'),
}


def table(lang):
    texts = [STRINGS.get(i, ('',) * 5)[lang].encode('utf-8') for i in range(max(STRINGS) + 1)]
    return struct.pack('>h', len(texts)) + b''.join(struct.pack('>h', len(t)) + t for t in texts)


HELP = {
    'en-GB': """HOW TO PLAY
Pop enough balloons before your darts run out. The number at the bottom shows how many balloons are still needed.

CONTROLS
Left/right, 4/6: aim
5 or OK: hold to build power, let go to throw
Right soft key: pause menu
Left soft key: restart the level

BALLOONS
Plain ones just pop. Spark balloons pop their neighbours. Gift balloons give an extra dart. Blast balloons pop everything around them. Ice balloons freeze their neighbours into walls. Bomb balloons drop a bomb. Others make your next throw fly in an arc or split in three.

WALLS
Rubber walls bounce the dart. Wooden walls stop it and break. Stone walls stop it for good.""",
    'fr-FR': """COMMENT JOUER
Éclatez assez de ballons avant d'être à court de dards. Le nombre en bas indique combien de ballons il reste à éclater.

COMMANDES
Gauche/droite, 4/6 : viser
5 ou OK : maintenir pour la force, relâcher pour lancer
Touche droite : menu pause
Touche gauche : recommencer le niveau

BALLONS
Les ballons simples éclatent. Les ballons étincelle font éclater leurs voisins. Les ballons cadeau donnent un dard de plus. Les ballons explosifs éclatent tout autour d'eux. Les ballons de glace changent leurs voisins en murs. Les ballons bombe lâchent une bombe. D'autres font voler le prochain dard en cloche ou le divisent en trois.

MURS
Les murs en caoutchouc font rebondir le dard. Les murs en bois l'arrêtent et se brisent. Les murs en pierre l'arrêtent toujours.""",
    'it-IT': """COME SI GIOCA
Fai scoppiare abbastanza palloncini prima di finire i dardi. Il numero in basso indica quanti palloncini mancano.

COMANDI
Sinistra/destra, 4/6: mira
5 o OK: tieni premuto per la forza, rilascia per lanciare
Tasto destro: menu di pausa
Tasto sinistro: ricomincia il livello

PALLONCINI
Quelli semplici scoppiano e basta. Quelli a scintilla fanno scoppiare i vicini. Quelli regalo danno un dardo in più. Quelli esplosivi fanno scoppiare tutto intorno. Quelli di ghiaccio trasformano i vicini in muri. Quelli bomba lasciano cadere una bomba. Altri fanno volare il prossimo dardo ad arco o lo dividono in tre.

MURI
I muri di gomma fanno rimbalzare il dardo. Quelli di legno lo fermano e si rompono. Quelli di pietra lo fermano sempre.""",
    'de-DE': """SO WIRD GESPIELT
Lass genug Ballons platzen, bevor die Pfeile ausgehen. Die Zahl unten zeigt, wie viele Ballons noch fehlen.

STEUERUNG
Links/rechts, 4/6: zielen
5 oder OK: halten für Kraft, loslassen zum Werfen
Rechte Softtaste: Pausenmenü
Linke Softtaste: Level neu starten

BALLONS
Einfache Ballons platzen nur. Funkenballons lassen ihre Nachbarn platzen. Geschenkballons geben einen Pfeil mehr. Sprengballons lassen alles um sich platzen. Eisballons machen ihre Nachbarn zu Wänden. Bombenballons werfen eine Bombe ab. Andere lassen den nächsten Pfeil im Bogen fliegen oder teilen ihn in drei.

WÄNDE
Gummiwände lassen den Pfeil abprallen. Holzwände halten ihn auf und zerbrechen. Steinwände halten ihn immer auf.""",
    'es-ES': """CÓMO JUGAR
Revienta suficientes globos antes de quedarte sin dardos. El número de abajo indica cuántos globos faltan.

CONTROLES
Izquierda/derecha, 4/6: apuntar
5 u OK: mantén para la fuerza, suelta para lanzar
Tecla derecha: menú de pausa
Tecla izquierda: reiniciar el nivel

GLOBOS
Los simples solo revientan. Los de chispa revientan a sus vecinos. Los de regalo dan un dardo más. Los explosivos revientan todo a su alrededor. Los de hielo convierten a sus vecinos en muros. Los de bomba sueltan una bomba. Otros hacen que el siguiente dardo vuele en arco o se divida en tres.

MUROS
Los muros de goma hacen rebotar el dardo. Los de madera lo paran y se rompen. Los de piedra lo paran siempre.""",
}


def archive(entries):  # 4-byte sizes, then one flag byte per entry, then the data length and data
    n = max(entries) + 1
    blobs = [entries.get(i, b'') for i in range(n)]
    data = b''.join(blobs)
    return (b'\x01' + struct.pack('>H', n) + b''.join(struct.pack('>I', len(b)) for b in blobs)
            + bytes(n) + struct.pack('>I', len(data)) + data)


def main():
    res = dict(SHEETS)
    res.update(SOUNDS)
    for sid, (img, rgb, frames) in SPRITES.items():
        res[sid] = sprites(img, frames)
        res[img] = png(max(f[0] for f in frames), max(f[1] for f in frames), rgb)
    for lid, spec in LEVELS.items():
        res[lid] = level(*spec)
    for i in range(5):
        res[9216 + i] = table(i)
    chunks = {}
    for rid, data in res.items():
        chunks.setdefault(rid >> 10, {})[rid & 1023] = data
    os.makedirs(OUT, exist_ok=True)
    for c, entries in chunks.items():
        with open(os.path.join(OUT, 'RP%d.rp' % c), 'wb') as f:
            f.write(archive(entries))
    for loc, text in HELP.items():
        with open(os.path.join(OUT, loc + '.txt'), 'wb') as f:
            f.write(text.encode('utf-8'))
    with open(os.path.join(ROOT, 'stubs', 'device', 'skin.png'), 'wb') as f:
        f.write(png(240, 320, 0x202020))


if __name__ == '__main__':
    main()
