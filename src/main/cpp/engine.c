/*
 * The game engine behind GameActivity's, BottomView's and MainActivity's native methods: the
 * field store, the worms, the rules, the frame buffer and the two score panels.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "com_dorderix_wormwars_MainActivity.h"
#include "com_dorderix_wormwars_GameActivity.h"
#include "com_dorderix_wormwars_BottomView.h"

#define GAMEOVER 0
#define PLAYGAME 1
#define TITLESCREEN 3
#define MAXSIDE 60
#define MAXFIELDS 64
#define WORMS 4
#define MAXLEN (MAXSIDE * MAXSIDE)
#define MAXBULLETS 32

/* what a cell holds; WORM + n is a segment of worm n */
enum { EMPTY, WALL, FOOD, BULLETS, FAST, SLOW, WORM };
/* sample numbers; 31 and up are played through getsounds2 */
enum { S_EAT, S_BULLETS, S_FAST, S_SLOW, S_FIRE, S_JUMP, S_MISS, S_DEATH, S_LEVEL = 31, S_GAMEOVER, S_SHOT };

/* the options that MainActivity and GameActivity pack into one int */
static int difficulty, rivals, shuffle, magnified, sound, engraved, tdworms;

/* the fields to play: the built-in ones until a levelset is loaded */
static unsigned char store[MAXFIELDS][MAXSIDE][MAXSIDE];
static int storew[MAXFIELDS], storeh[MAXFIELDS], nfields;

static struct worm {
	int alive, lives, score, bullets, speed, count, dx, dy, len, grow, head, respawn;
	short x[MAXLEN], y[MAXLEN];	/* a ring of segments, the head at x[head] */
} worms[WORMS];
static struct bullet {
	int x, y, dx, dy, owner;
} bullets[MAXBULLETS];
static unsigned char cell[MAXSIDE][MAXSIDE];
static int status = TITLESCREEN, waiting, level, order[MAXFIELDS], fieldw, fieldh, nworms, foodleft;
static int nbullets, queue[16], queued, sounds1, sounds2, saycolour;
static char say[64];
static unsigned short *frame, *leftpanel, *rightpanel;
static int framew, frameh;

static const char *wormname[WORMS] = { "Green", "Blue", "Red", "Magenta" };
static const int wormsay[WORMS] = { 7, 6, 10, 14 };	/* GameActivity's colour indices */
static const unsigned char wormrgb[WORMS][3] = { {119, 187, 119}, {136, 136, 255}, {255, 85, 85}, {255, 136, 255} };
static const unsigned char itemrgb[SLOW + 1][3] = { {0, 0, 0}, {136, 136, 136}, {187, 187, 102},
	{238, 238, 238}, {102, 221, 221}, {221, 136, 51} };

static void setoptions(int options)
{
	difficulty = options & 3;
	rivals = options >> 2 & 3;
	shuffle = (options & 0x10) != 0;
	magnified = (options & 0x20) != 0;
	sound = (options & 0x40) != 0;
	engraved = (options & 0x80) != 0;
	tdworms = (options & 0x100) != 0;
	if( !sound )
		sounds1 = sounds2 = 0;
}

static void play(int s)
{
	if( !sound )
		return;
	if( s < 31 )
		sounds1 |= 1 << s;
	else
		sounds2 |= 1 << ( s - 31 );
}

/* a flag or a mask that is cleared once read */
static int take(int *value)
{
	int was = *value;

	*value = 0;
	return was;
}

static void tell(int colour, const char *text, const char *name)
{
	snprintf(say, sizeof say, text, name);
	saycolour = colour;
}

/* the four built-in 40x40 fields: a box, a cross, pillars and bars */
static void builtinfields(void)
{
	int n, x, y, wall;

	for( n = 0; n < 4; n++ ) {
		storew[n] = storeh[n] = 40;
		for( y = 0; y < 40; y++ )
			for( x = 0; x < 40; x++ ) {
				wall = x == 0 || y == 0 || x == 39 || y == 39;
				if( n == 1 )
					wall |= ( x == 20 && y > 7 && y < 32 && ( y < 18 || y > 21 ) )
						|| ( y == 20 && x > 7 && x < 32 && ( x < 18 || x > 21 ) );
				if( n == 2 )
					wall |= x % 10 > 3 && x % 10 < 6 && y % 10 > 3 && y % 10 < 6;
				if( n == 3 )
					wall |= y % 10 == 0 && ( y % 20 ? x < 30 : x > 9 );
				store[n][y][x] = wall ? WALL : EMPTY;
			}
	}
	nfields = 4;
}

static int inside(int x, int y)
{
	return x >= 0 && y >= 0 && x < fieldw && y < fieldh;
}

/* a cell that a worm can move onto without dying */
static int safe(int x, int y)
{
	return inside(x, y) && cell[y][x] != WALL && cell[y][x] < WORM;
}

/* puts an item on a random empty cell with no worm beside it; returns 0 where it finds none */
static int place(int item)
{
	int x, y, dx, dy, near, tries;

	for( tries = 0; tries < 10000; tries++ ) {
		x = rand() % fieldw;
		y = rand() % fieldh;
		for( near = 0, dy = -1; dy <= 1; dy++ )
			for( dx = -1; dx <= 1; dx++ )
				near |= inside(x + dx, y + dy) && cell[y + dy][x + dx] >= WORM;
		if( cell[y][x] == EMPTY && !near ) {
			cell[y][x] = item;
			return 1;
		}
	}
	return 0;
}

/* worm n starts, one segment long, on the empty cell nearest to its corner */
static void startworm(int n)
{
	struct worm *w = &worms[n];
	int x, y, d, best = -1;
	int cx = n == 1 || n == 2 ? fieldw - 1 : 0, cy = n & 1 ? fieldh - 1 : 0;

	for( y = 0; y < fieldh; y++ )
		for( x = 0; x < fieldw; x++ )
			if( cell[y][x] == EMPTY && ( ( d = abs(x - cx) + abs(y - cy) ) < best || best < 0 ) ) {
				best = d;
				w->x[0] = x;
				w->y[0] = y;
			}
	if( best < 0 )
		return;
	w->alive = 1;
	w->head = 0;
	w->len = 1;
	w->grow = 2;
	w->count = 0;
	w->dx = w->dy = 0;
	w->speed = n == 0 ? 4 : 8 - difficulty * 2 + ( difficulty == 3 );
	cell[w->y[0]][w->x[0]] = WORM + n;
}

static void startlevel(int l)
{
	int n, x, y, room = 0, f = order[l];

	level = l;
	fieldw = storew[f];
	fieldh = storeh[f];
	memcpy(cell, store[f], sizeof cell);
	nbullets = 0;
	for( n = 0; n < nworms; n++ )
		if( worms[n].lives > 0 )
			startworm(n);
	for( y = 0; y < fieldh; y++ )
		for( x = 0; x < fieldw; x++ )
			room += cell[y][x] == EMPTY;
	for( n = foodleft = 0; n < 1 + room / 60 && n < 12; n++ )
		foodleft += place(FOOD);
	for( n = 0; n < room / 150; n++ )
		place(BULLETS + n % 3);
	snprintf(say, sizeof say, "Level %d of %d", l + 1, nfields);
	saycolour = 15;
	waiting = 1;
	play(S_LEVEL);
}

static void gameover(const char *why)
{
	status = GAMEOVER;
	waiting = 1;
	snprintf(say, sizeof say, "%s Score %d", why, worms[0].score);
	saycolour = 11;
	play(S_GAMEOVER);
}

static void killworm(int n, const char *how)
{
	struct worm *w = &worms[n];
	int i;

	for( i = 0; i < w->len; i++ )
		cell[w->y[( w->head - i + MAXLEN ) % MAXLEN]][w->x[( w->head - i + MAXLEN ) % MAXLEN]] = EMPTY;
	w->alive = 0;
	w->lives--;
	w->respawn = 50;
	tell(wormsay[n], how, wormname[n]);
	play(S_DEATH + n);
	if( n == 0 ) {
		if( w->lives <= 0 )
			gameover("Game over!");
		else
			waiting = 1;
	}
}

/* worm n moves dist cells on: 1 for a step, 2 for a jump, which only lands on a free cell */
static void step(int n, int dist)
{
	struct worm *w = &worms[n];
	int x = w->x[w->head] + w->dx * dist, y = w->y[w->head] + w->dy * dist, c, tail;

	if( !safe(x, y) ) {
		if( dist == 1 )
			killworm(n, inside(x, y) && cell[y][x] >= WORM ? "%s worm hit a worm!" : "%s worm hit a wall!");
		return;
	}
	c = cell[y][x];
	if( c == FOOD ) {
		w->grow += 3;
		w->score += 10;
		foodleft--;
		play(S_EAT);
	} else if( c == BULLETS ) {
		w->bullets += 3;
		tell(wormsay[n], "%s worm got bullets!", wormname[n]);
		play(S_BULLETS);
	} else if( c == FAST ) {
		w->speed = w->speed > 2 ? w->speed / 2 : 2;
		tell(wormsay[n], "%s worm speeds up!", wormname[n]);
		play(S_FAST);
	} else if( c == SLOW ) {
		w->speed = w->speed < 16 ? w->speed * 2 : 16;
		tell(wormsay[n], "%s worm slows down!", wormname[n]);
		play(S_SLOW);
	}
	if( dist == 2 )
		play(S_JUMP);
	if( w->grow > 0 ) {
		w->grow--;
		w->len++;
	} else {
		tail = ( w->head - w->len + 1 + MAXLEN ) % MAXLEN;
		cell[w->y[tail]][w->x[tail]] = EMPTY;
	}
	w->head = ( w->head + 1 ) % MAXLEN;
	w->x[w->head] = x;
	w->y[w->head] = y;
	cell[y][x] = WORM + n;
}

static void fire(int n)
{
	struct worm *w = &worms[n];

	if( nbullets == MAXBULLETS )
		return;
	w->bullets--;
	bullets[nbullets++] = (struct bullet){ w->x[w->head], w->y[w->head], w->dx, w->dy, n };
	play(S_FIRE);
}

/* every bullet flies one cell a frame; it stops at a wall and kills the worm it hits */
static void movebullets(void)
{
	struct bullet *b;
	int i, c;

	for( i = 0; i < nbullets; i++ ) {
		b = &bullets[i];
		b->x += b->dx;
		b->y += b->dy;
		c = inside(b->x, b->y) ? cell[b->y][b->x] : WALL;
		if( c != WALL && c < WORM )
			continue;
		if( c == WALL )
			play(S_MISS);
		else {
			worms[b->owner].score += 50;
			play(S_SHOT);
			killworm(c - WORM, "%s worm was shot!");
		}
		bullets[i--] = bullets[--nbullets];
	}
}

/* the distance from a cell to the nearest food, in steps of eight directions */
static int foodfrom(int x, int y)
{
	int fx, fy, d, best = MAXSIDE;

	for( fy = 0; fy < fieldh; fy++ )
		for( fx = 0; fx < fieldw; fx++ )
			if( cell[fy][fx] == FOOD ) {
				d = abs(fx - x) > abs(fy - y) ? abs(fx - x) : abs(fy - y);
				if( d < best )
					best = d;
			}
	return best;
}

/* a rival turns toward food onto a safe cell; the lower the difficulty, the more it wanders */
static void steer(int n)
{
	struct worm *w = &worms[n];
	int dx, dy, d, best = -1, x = w->x[w->head], y = w->y[w->head];
	int wander = rand() % 4 >= difficulty + 1;

	for( dy = -1; dy <= 1; dy++ )
		for( dx = -1; dx <= 1; dx++ ) {
			if( ( dx == 0 && dy == 0 ) || !safe(x + dx, y + dy) )
				continue;
			d = wander ? rand() % MAXSIDE : foodfrom(x + dx, y + dy);
			if( d < best || best < 0 ) {
				best = d;
				w->dx = dx;
				w->dy = dy;
			}
		}
}

static unsigned short rgb(int r, int g, int b)
{
	return ( r >> 3 ) << 11 | ( g >> 2 ) << 5 | b >> 3;
}

/* the pixel at (ix, iy) of a cell s pixels wide */
static unsigned short cellpixel(int c, int shot, int ix, int iy, int s)
{
	const unsigned char *col;
	int e = s / 6 > 0 ? s / 6 : 1, m = s / 4, d, f;

	if( shot && ix >= s / 3 && iy >= s / 3 && ix < s - s / 3 && iy < s - s / 3 )
		return rgb(wormrgb[shot - 1][0], wormrgb[shot - 1][1], wormrgb[shot - 1][2]);
	if( c >= WORM ) {
		col = wormrgb[c - WORM];
		if( !tdworms )
			return rgb(col[0], col[1], col[2]);
		/* lit in the middle and darker toward the rim, so that the segment looks round */
		d = ( 2 * ix + 1 - s ) * ( 2 * ix + 1 - s ) + ( 2 * iy + 1 - s ) * ( 2 * iy + 1 - s );
		f = 256 - 192 * d / ( 2 * s * s );
		return rgb(col[0] * f >> 8, col[1] * f >> 8, col[2] * f >> 8);
	}
	if( c == WALL && engraved && ( ix < e || iy < e ) )
		return rgb(204, 204, 204);
	if( c == WALL && engraved && ( ix >= s - e || iy >= s - e ) )
		return rgb(68, 68, 68);
	if( c > WALL && ( ix < m || iy < m || ix >= s - m || iy >= s - m ) )
		return 0;
	return rgb(itemrgb[c][0], itemrgb[c][1], itemrgb[c][2]);
}

/* where the view starts, in pixels of cells s wide: centred on a small field, else kept inside it */
static int origin(int centre, int cells, int s, int size)
{
	int o = centre * s + s / 2 - size / 2;

	if( cells * s <= size )
		return ( cells * s - size ) / 2;
	return o < 0 ? 0 : o > cells * s - size ? cells * s - size : o;
}

static void drawtext(unsigned short *panel, int x, int y, const char *text, unsigned short colour)
{
	static const char glyphs[] = "0123456789PLB";
	static const unsigned short font[] = { 0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef,
		0x7249, 0x7bef, 0x7bcf, 0x7be4, 0x4927, 0x6bae };
	int g, px, py;

	for( ; *text && x + 9 <= 84; text++, x += 12 ) {
		g = strchr(glyphs, *text) - glyphs;
		for( py = 0; py < 15; py++ )
			for( px = 0; px < 9; px++ )
				if( font[g] >> ( 14 - py / 3 * 3 - px / 3 ) & 1 )
					panel[( y + py ) * 84 + x + px] = colour;
	}
}

/* each worm's score, lives and bullets, worms 0 and 1 on the left panel, 2 and 3 on the right */
static void drawpanels(void)
{
	unsigned short *panel;
	char text[16];
	int n, i, value[3];

	if( !leftpanel || !rightpanel )
		return;
	memset(leftpanel, 0, 84 * 240 * 2);
	memset(rightpanel, 0, 84 * 240 * 2);
	for( n = 0; n < nworms; n++ ) {
		panel = n < 2 ? leftpanel : rightpanel;
		value[0] = worms[n].score;
		value[1] = worms[n].lives > 0 ? worms[n].lives : 0;
		value[2] = worms[n].bullets;
		for( i = 0; i < 3; i++ ) {
			snprintf(text, sizeof text, "%c%d", "PLB"[i], value[i]);
			drawtext(panel, 4, n % 2 * 120 + 12 + i * 32, text, rgb(wormrgb[n][0], wormrgb[n][1], wormrgb[n][2]));
		}
	}
}

static void redraw(void)
{
	static unsigned char shot[MAXSIDE][MAXSIDE];
	struct worm *w = &worms[0];
	int i, px, py, x, y, ox, oy, s;

	drawpanels();
	if( !frame || fieldw == 0 )
		return;
	s = framew / fieldw < frameh / fieldh ? framew / fieldw : frameh / fieldh;
	x = fieldw / 2;
	y = fieldh / 2;
	if( magnified ) {
		s *= 2;
		if( w->alive ) {
			x = w->x[w->head];
			y = w->y[w->head];
		}
	}
	ox = origin(x, fieldw, s, framew);
	oy = origin(y, fieldh, s, frameh);
	memset(shot, 0, sizeof shot);
	for( i = 0; i < nbullets; i++ )
		shot[bullets[i].y][bullets[i].x] = bullets[i].owner + 1;
	for( py = 0; py < frameh; py++ )
		for( px = 0; px < framew; px++ ) {
			x = px + ox;
			y = py + oy;
			frame[py * framew + px] = x < 0 || y < 0 || x >= fieldw * s || y >= fieldh * s ? 0
				: cellpixel(cell[y / s][x / s], shot[y / s][x / s], x % s, y % s, s);
		}
}

/*
 * Reads a levelset: each field is its rows, one line each of '#' (a wall) and '.' (a free cell),
 * every line of a field as long as its first; a blank line comes between two fields; LF or CRLF.
 * Returns how many fields it holds, or -1 for a fault. Only with fill set does it store them.
 */
static int parsefields(const jbyte *text, int length, int fill)
{
	int i, c, n = 0, row = 0, col = 0, wide = 0;

	/* two line ends past the text close its last line and its last field */
	for( i = 0; i < length + 2; i++ ) {
		c = i < length ? text[i] : '\n';
		if( c == '\r' && i + 1 < length && text[i + 1] == '\n' )
			continue;
		if( c == '#' || c == '.' ) {
			if( col == MAXSIDE || row == MAXSIDE || n == MAXFIELDS )
				return -1;
			if( fill )
				store[n][row][col] = c == '#' ? WALL : EMPTY;
			col++;
		} else if( c != '\n' )
			return -1;
		else if( col > 0 ) {
			if( row > 0 && col != wide )
				return -1;
			wide = col;
			row++;
			col = 0;
		} else if( row > 0 ) {
			if( fill ) {
				storew[n] = wide;
				storeh[n] = row;
			}
			n++;
			row = 0;
		}
	}
	return n > 0 ? n : -1;
}

JNIEXPORT jint JNICALL Java_com_dorderix_wormwars_MainActivity_cloadfields(JNIEnv *env, jobject obj, jstring name, jint llen, jbyteArray levels)
{
	jbyte *text = (*env)->GetByteArrayElements(env, levels, NULL);
	int n = parsefields(text, llen, 0);

	if( n > 0 )
		nfields = parsefields(text, llen, 1);
	(*env)->ReleaseByteArrayElements(env, levels, text, JNI_ABORT);
	return n > 0 ? 0 : 1;
}

JNIEXPORT void JNICALL Java_com_dorderix_wormwars_MainActivity_csetoptions(JNIEnv *env, jobject obj, jint options)
{
	setoptions(options);
}

JNIEXPORT void JNICALL Java_com_dorderix_wormwars_GameActivity_csetoptions(JNIEnv *env, jobject obj, jint options)
{
	setoptions(options);
}

JNIEXPORT void JNICALL Java_com_dorderix_wormwars_GameActivity_newgame(JNIEnv *env, jobject obj)
{
	int i, j, t;

	srand(time(NULL));
	if( nfields == 0 )
		builtinfields();
	for( i = 0; i < nfields; i++ )
		order[i] = i;
	for( i = nfields - 1; shuffle && i > 0; i-- ) {
		j = rand() % ( i + 1 );
		t = order[i];
		order[i] = order[j];
		order[j] = t;
	}
	memset(worms, 0, sizeof worms);
	nworms = 1 + rivals;
	for( i = 0; i < nworms; i++ ) {
		worms[i].lives = 3;
		worms[i].bullets = 3;
	}
	status = PLAYGAME;
	queued = sounds1 = sounds2 = 0;
	startlevel(0);
	redraw();
}

JNIEXPORT void JNICALL Java_com_dorderix_wormwars_GameActivity_gameloop(JNIEnv *env, jobject obj)
{
	struct worm *w = &worms[0];
	int i, n;

	if( status != PLAYGAME )
		return;
	/* the player starts again after the wait for its death */
	if( !w->alive )
		startworm(0);
	/* the player's inputs: an outer pad cell turns, the centre fires or else jumps */
	for( i = 0; i < queued && w->alive; i++ ) {
		if( queue[i] != 4 ) {
			w->dx = queue[i] % 3 - 1;
			w->dy = queue[i] / 3 - 1;
		} else if( w->dx || w->dy ) {
			if( w->bullets > 0 )
				fire(0);
			else
				step(0, 2);
		}
	}
	queued = 0;
	movebullets();
	/* the player moves last, so that its own message stands over the rivals' */
	for( n = nworms - 1; n >= 0 && status == PLAYGAME; n-- ) {
		w = &worms[n];
		if( !w->alive ) {
			if( w->lives > 0 && --w->respawn <= 0 )
				startworm(n);
			continue;
		}
		if( ++w->count < w->speed )
			continue;
		w->count = 0;
		if( n > 0 )
			steer(n);
		if( w->dx || w->dy )
			step(n, 1);
	}
	if( status == PLAYGAME && foodleft <= 0 ) {
		if( level + 1 < nfields )
			startlevel(level + 1);
		else
			gameover("All levels done!");
	}
}

JNIEXPORT void JNICALL Java_com_dorderix_wormwars_GameActivity_enqueue(JNIEnv *env, jobject obj, jint x, jint y)
{
	if( queued < 16 )
		queue[queued++] = y * 3 + x;
}

JNIEXPORT void JNICALL Java_com_dorderix_wormwars_GameActivity_endgame(JNIEnv *env, jobject obj)
{
	status = TITLESCREEN;
}

JNIEXPORT jint JNICALL Java_com_dorderix_wormwars_GameActivity_getstatus(JNIEnv *env, jobject obj)
{
	return status;
}

JNIEXPORT jboolean JNICALL Java_com_dorderix_wormwars_GameActivity_getwaiting(JNIEnv *env, jobject obj)
{
	return take(&waiting);
}

JNIEXPORT jint JNICALL Java_com_dorderix_wormwars_GameActivity_getdelay(JNIEnv *env, jobject obj)
{
	static const int delay[4] = { 25000, 20000, 16000, 12000 };

	return delay[difficulty];
}

JNIEXPORT jbyteArray JNICALL Java_com_dorderix_wormwars_GameActivity_getsaystring(JNIEnv *env, jobject obj)
{
	jbyteArray array = (*env)->NewByteArray(env, strlen(say));

	(*env)->SetByteArrayRegion(env, array, 0, strlen(say), (const jbyte *)say);
	return array;
}

JNIEXPORT jint JNICALL Java_com_dorderix_wormwars_GameActivity_getsaycolour(JNIEnv *env, jobject obj)
{
	return saycolour;
}

JNIEXPORT jint JNICALL Java_com_dorderix_wormwars_GameActivity_getsounds1(JNIEnv *env, jobject obj)
{
	return take(&sounds1);
}

JNIEXPORT jint JNICALL Java_com_dorderix_wormwars_GameActivity_getsounds2(JNIEnv *env, jobject obj)
{
	return take(&sounds2);
}

JNIEXPORT void JNICALL Java_com_dorderix_wormwars_GameActivity_setframebuffer(JNIEnv *env, jobject obj, jobject buf, jint wide, jint tall)
{
	frame = (*env)->GetDirectBufferAddress(env, buf);
	framew = wide;
	frameh = tall;
}

JNIEXPORT void JNICALL Java_com_dorderix_wormwars_GameActivity_setstatbuffers(JNIEnv *env, jobject obj, jobject buf1, jobject buf2)
{
	leftpanel = (*env)->GetDirectBufferAddress(env, buf1);
	rightpanel = (*env)->GetDirectBufferAddress(env, buf2);
}

JNIEXPORT void JNICALL Java_com_dorderix_wormwars_GameActivity_redrawscreen(JNIEnv *env, jobject obj)
{
	redraw();
}

JNIEXPORT jint JNICALL Java_com_dorderix_wormwars_BottomView_getdelta(JNIEnv *env, jobject obj)
{
	return ( worms[0].dy + 1 ) * 3 + worms[0].dx + 1;
}

JNIEXPORT jint JNICALL Java_com_dorderix_wormwars_BottomView_getspeed(JNIEnv *env, jobject obj)
{
	return worms[0].speed;
}

JNIEXPORT jint JNICALL Java_com_dorderix_wormwars_BottomView_getbullets(JNIEnv *env, jobject obj)
{
	return worms[0].bullets;
}
