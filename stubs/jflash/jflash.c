/*
 * Stand-in for the native Flash control library (jflash) that FlashPanel loads over JNI.
 * The real one is a Windows library that hosts the Flash player control; it can't be had
 * here. This one reads the movie (the SWF header, frame labels and FSCommands) and keeps
 * each control's state: the playhead, moved on at the movie's frame rate by a thread of its
 * own, the variables and the settings. It draws nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include <zlib.h>

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_elreria_jflashplayer_FlashPanel_##name
#define INSTALLED_VERSION 10
#define PROG_ID "ShockwaveFlash.ShockwaveFlash"

typedef struct entry {
	char *name, *value;
	struct entry *next;
} entry;

typedef struct {
	char *label;
	entry *commands;	/* FSCommands: name is the command, value its arguments */
} frame;

typedef struct control {
	int handle, serial;	/* serial tells the player thread of the current initialize */
	jobject panel;	/* global reference, for notifyCallback */
	int loaded, asked, playing, loop, menu, quality;
	jlong background;
	char scale[16], wmode[16];
	int total, current;
	double rate;
	frame *frames;
	entry *variables;
	struct control *next;
} control;

/* Guards everything below; never held while calling back into Java. */
static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static control *controls;
static entry *registered;
static char *required;	/* the ProgID asked for through setReqFlashVerJNI */
static int windows, serials;
static JavaVM *jvm;
static jmethodID notifyCallback;

static entry *new_entry(const char *name, const char *value) {
	entry *e = calloc(1, sizeof(entry));
	e->name = strdup(name);
	e->value = value ? strdup(value) : NULL;
	return e;
}

static void append(entry **list, entry *e) {
	while (*list)
		list = &(*list)->next;
	*list = e;
}

static entry **lookup(entry **list, const char *name) {
	while (*list && strcmp((*list)->name, name))
		list = &(*list)->next;
	return list;
}

static void free_entries(entry *e) {
	while (e) {
		entry *next = e->next;
		free(e->name);
		free(e->value);
		free(e);
		e = next;
	}
}

static char *chars(JNIEnv *env, jstring s) {
	if (!s)
		return NULL;
	const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(utf);
	(*env)->ReleaseStringUTFChars(env, s, utf);
	return copy;
}

static control *find(int handle) {
	control *c = controls;
	while (c && c->handle != handle)
		c = c->next;
	return c;
}

/* Takes the lock, which the caller gives back, and finds the control. */
static control *locked(int handle) {
	pthread_mutex_lock(&mutex);
	return find(handle);
}

/* The installed version for ProgID PROG_ID or PROG_ID.N with N up to it, else 0. */
static jlong flash_version(const char *id) {
	size_t n = strlen(PROG_ID);
	if (strncmp(id, PROG_ID, n))
		return 0;
	if (!id[n])
		return INSTALLED_VERSION;
	char *end;
	long v = id[n] == '.' ? strtol(id + n + 1, &end, 10) : 0;
	return v >= 1 && v <= INSTALLED_VERSION && !*end ? INSTALLED_VERSION : 0;
}

/* --- reading a movie --- */

static void free_movie(control *c) {
	for (int i = 0; i < c->total; i++) {
		free(c->frames[i].label);
		free_entries(c->frames[i].commands);
	}
	free(c->frames);
	c->frames = NULL;
	c->total = c->current = 0;
	c->rate = 12;
}

/* DoAction: each ActionGetURL whose URL begins FSCommand: is an FSCommand of the frame. */
static void read_actions(frame *f, const unsigned char *d, long n) {
	long p = 0;
	while (p < n && d[p]) {
		int code = d[p++];
		long len = 0;
		if (code >= 0x80) {
			if (p + 2 > n)
				return;
			len = d[p] | d[p + 1] << 8;
			p += 2;
			if (len > n - p)
				return;
		}
		if (code == 0x83) {
			char *url = strndup((const char *)d + p, len);
			long used = strlen(url) + 1;
			char *target = strndup(used < len ? (const char *)d + p + used : "", len - used);
			if (!strncasecmp(url, "FSCommand:", 10))
				append(&f->commands, new_entry(url + 10, target));
			free(url);
			free(target);
		}
		p += len;
	}
}

/* d holds the whole file, its body inflated when it was CWS. */
static void read_swf(control *c, const unsigned char *d, long n) {
	if (n < 9)
		return;
	long p = 8 + (5 + 4 * (d[8] >> 3) + 7) / 8;
	if (p + 4 > n)
		return;
	double rate = d[p] / 256.0 + d[p + 1];
	if (rate > 0)
		c->rate = rate;
	c->total = d[p + 2] | d[p + 3] << 8;
	c->frames = calloc(c->total + 1, sizeof(frame));
	p += 4;
	int f = 0;
	while (p + 2 <= n) {
		int code = (d[p] | d[p + 1] << 8) >> 6;
		long len = d[p] & 0x3f;
		p += 2;
		if (len == 0x3f) {
			if (p + 4 > n)
				return;
			len = d[p] | d[p + 1] << 8 | d[p + 2] << 16 | (long)d[p + 3] << 24;
			p += 4;
		}
		if (code == 0 || len > n - p)
			return;
		if (code == 1)
			f++;
		else if (f < c->total && code == 43 && !c->frames[f].label)
			c->frames[f].label = strndup((const char *)d + p, len);
		else if (f < c->total && code == 12)
			read_actions(&c->frames[f], d + p, len);
		p += len;
	}
}

/* A file path or a file: URL as a path; NULL for other URLs, which can't be fetched here. */
static char *file_path(const char *url) {
	if (strncasecmp(url, "file:", 5))
		return strstr(url, "://") ? NULL : strdup(url);
	const char *p = url + 5;
	if (!strncmp(p, "//", 2) && !(p = strchr(p + 2, '/')))
		return NULL;
	char *path = malloc(strlen(p) + 1), *q = path;
	unsigned int hex;
	for (; *p; q++) {
		if (*p == '%' && sscanf(p + 1, "%2x", &hex) == 1) {
			*q = hex;
			p += 3;
		} else {
			*q = *p++;
		}
	}
	*q = 0;
	return path;
}

/* Loads the movie at frame 0, playing; a movie that can't be read has no frames. */
static void load_movie(control *c, const char *url) {
	free_movie(c);
	c->playing = 1;
	char *path = url ? file_path(url) : NULL;
	FILE *in = path ? fopen(path, "rb") : NULL;
	free(path);
	if (!in)
		return;
	fseek(in, 0, SEEK_END);
	long n = ftell(in);
	if (n < 0)
		n = 0;
	unsigned char *d = malloc(n > 0 ? n : 1);
	rewind(in);
	n = fread(d, 1, n, in);
	fclose(in);
	if (n >= 8 && !memcmp(d, "FWS", 3)) {
		read_swf(c, d, n);
	} else if (n >= 8 && !memcmp(d, "CWS", 3)) {
		uLongf size = (d[4] | d[5] << 8 | d[6] << 16 | (uLongf)d[7] << 24);
		unsigned char *full = size > 8 ? malloc(size) : NULL;
		uLongf body = size - 8;
		if (full && uncompress(full + 8, &body, d + 8, n - 8) == Z_OK) {
			memcpy(full, d, 8);
			read_swf(c, full, body + 8);
		}
		free(full);
	}
	free(d);
}

/* --- calling back into the panel, without the lock --- */

/* Under the lock: a copy of frame f's FSCommands, and a local reference to the panel. */
static entry *take(JNIEnv *env, control *c, int f, jobject *panel) {
	entry *copy = NULL;
	*panel = c->panel ? (*env)->NewLocalRef(env, c->panel) : NULL;
	if (*panel)
		for (entry *e = c->frames[f].commands; e; e = e->next)
			append(&copy, new_entry(e->name, e->value));
	return copy;
}

static void send(JNIEnv *env, jobject panel, entry *commands) {
	for (entry *e = commands; e && !(*env)->ExceptionCheck(env); e = e->next) {
		jstring name = (*env)->NewStringUTF(env, e->name);
		jstring args = (*env)->NewStringUTF(env, e->value);
		(*env)->CallVoidMethod(env, panel, notifyCallback, 3, 0, 0, 0, name, args);
		(*env)->DeleteLocalRef(env, name);
		(*env)->DeleteLocalRef(env, args);
	}
	free_entries(commands);
	if (panel)
		(*env)->DeleteLocalRef(env, panel);
}

/*
 * One thread a control: reports start-up until the canvas has asked isMessWaitJNI (a
 * wake-up sent before the canvas waits would be lost), then moves the playhead on.
 */
static void *player(void *arg) {
	int handle = ((int *)arg)[0], serial = ((int *)arg)[1];
	free(arg);
	JNIEnv *env;
	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
	useconds_t wait = 20000;
	int started = 0;
	for (;;) {
		usleep(wait);
		control *c = locked(handle);
		if (!c || c->serial != serial) {
			pthread_mutex_unlock(&mutex);
			break;
		}
		jobject panel = NULL;
		entry *commands = NULL;
		int starting = !c->asked;
		if (starting) {
			panel = c->panel ? (*env)->NewLocalRef(env, c->panel) : NULL;
		} else {
			wait = 1000000 / c->rate;
			if (started && c->playing && c->total > 0) {
				if (c->current + 1 < c->total)
					c->current++;
				else if (c->loop)
					c->current = 0;
				else
					c->playing = 0;
				if (c->playing)
					commands = take(env, c, c->current, &panel);
			}
			started = 1;
		}
		pthread_mutex_unlock(&mutex);
		if (starting && panel)
			(*env)->CallVoidMethod(env, panel, notifyCallback, 1, 0, 0, 0, NULL, NULL);
		send(env, panel, commands);
		(*env)->ExceptionClear(env);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

/* --- the control --- */

JNI(jint, defineClass)(JNIEnv *env, jobject panel, jstring name, jint clsid, jint handle) {
	pthread_mutex_lock(&mutex);
	if (!jvm) {
		(*env)->GetJavaVM(env, &jvm);
		notifyCallback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, panel), "notifyCallback",
				"(IIIILjava/lang/String;Ljava/lang/String;)V");
	}
	if (required && !flash_version(required)) {
		pthread_mutex_unlock(&mutex);
		return -2;
	}
	control *c = find(handle);
	if (!c) {
		c = calloc(1, sizeof(control));
		c->handle = handle;
		c->quality = 1;
		c->loop = 1;
		c->next = controls;
		controls = c;
	} else if (c->panel) {
		(*env)->DeleteGlobalRef(env, c->panel);
	}
	c->panel = (*env)->NewGlobalRef(env, panel);
	pthread_mutex_unlock(&mutex);
	return 0;
}

JNI(jint, getHWND)(JNIEnv *env, jclass cls, jobject canvas, jstring path) {
	pthread_mutex_lock(&mutex);
	int hwnd = ++windows;
	pthread_mutex_unlock(&mutex);
	return hwnd;
}

JNI(void, resizeControl)(JNIEnv *env, jclass cls, jint hwnd, jint width, jint height) {
}

JNI(jint, initialize)(JNIEnv *env, jclass cls, jint hwnd, jstring movie, jint handle, jboolean trusted) {
	char *url = chars(env, movie);
	control *c = locked(handle);
	int serial = 0;
	if (c) {
		load_movie(c, url);
		c->loaded = 1;
		c->asked = 0;
		serial = c->serial = ++serials;
	}
	pthread_mutex_unlock(&mutex);
	free(url);
	if (!c)
		return -1;
	int *arg = malloc(2 * sizeof(int));
	arg[0] = handle;
	arg[1] = serial;
	pthread_t thread;
	pthread_create(&thread, NULL, player, arg);
	pthread_detach(thread);
	return handle;
}

JNI(jboolean, isMessWaitJNI)(JNIEnv *env, jclass cls, jint handle) {
	control *c = locked(handle);
	if (c)
		c->asked = 1;
	jboolean loaded = c && c->loaded;
	pthread_mutex_unlock(&mutex);
	return loaded;
}

JNI(void, destroyPanel)(JNIEnv *env, jclass cls, jint handle) {
	pthread_mutex_lock(&mutex);
	control **p = &controls;
	while (*p && (*p)->handle != handle)
		p = &(*p)->next;
	control *c = *p;
	if (c) {
		*p = c->next;
		if (c->panel)
			(*env)->DeleteGlobalRef(env, c->panel);
		free_movie(c);
		free_entries(c->variables);
		free(c);
	}
	pthread_mutex_unlock(&mutex);
}

JNI(void, destroyGlobalJNI)(JNIEnv *env, jclass cls, jint handle) {
	control *c = locked(handle);
	if (c && c->panel) {
		(*env)->DeleteGlobalRef(env, c->panel);
		c->panel = NULL;
	}
	pthread_mutex_unlock(&mutex);
}

/* --- playing --- */

JNI(void, setMovieJNI)(JNIEnv *env, jclass cls, jint handle, jstring movie) {
	char *url = chars(env, movie);
	control *c = locked(handle);
	if (c)
		load_movie(c, url);
	pthread_mutex_unlock(&mutex);
	free(url);
}

JNI(jboolean, setPlayStopBackForwardRewindJNI)(JNIEnv *env, jclass cls, jint handle, jint what) {
	control *c = locked(handle);
	if (c) {
		c->playing = what == 0;
		if (what == 2 && c->current > 0)
			c->current--;
		else if (what == 3 && c->current + 1 < c->total)
			c->current++;
		else if (what == 4)
			c->current = 0;
	}
	pthread_mutex_unlock(&mutex);
	return c != NULL;
}

JNI(jboolean, isPlayingJNI)(JNIEnv *env, jclass cls, jint handle) {
	control *c = locked(handle);
	jboolean playing = c && c->playing;
	pthread_mutex_unlock(&mutex);
	return playing;
}

JNI(jlong, getTotalFramesJNI)(JNIEnv *env, jclass cls, jint handle) {
	control *c = locked(handle);
	jlong total = c ? c->total : -1;
	pthread_mutex_unlock(&mutex);
	return total;
}

JNI(jlong, getCurrentFrameJNI)(JNIEnv *env, jclass cls, jint handle) {
	control *c = locked(handle);
	jlong current = c ? c->current : -1;
	pthread_mutex_unlock(&mutex);
	return current;
}

JNI(jboolean, setCurrentFrameJNI)(JNIEnv *env, jclass cls, jint handle, jlong f) {
	control *c = locked(handle);
	jboolean moved = c && f >= 0 && f < c->total;
	if (moved)
		c->current = f;
	pthread_mutex_unlock(&mutex);
	return moved;
}

/* Sends the FSCommands of a frame of the main timeline "/" without moving the playhead. */
static void call_frame(JNIEnv *env, jstring path, jint handle, int f, const char *label) {
	char *timeline = chars(env, path);
	jobject panel = NULL;
	entry *commands = NULL;
	control *c = locked(handle);
	for (int i = 0; c && label && i < c->total; i++)
		if (c->frames[i].label && !strcmp(c->frames[i].label, label))
			f = i;
	if (c && timeline && !strcmp(timeline, "/") && f >= 0 && f < c->total)
		commands = take(env, c, f, &panel);
	pthread_mutex_unlock(&mutex);
	free(timeline);
	send(env, panel, commands);
}

JNI(void, callFrameJNI)(JNIEnv *env, jclass cls, jstring path, jint f, jint handle) {
	call_frame(env, path, handle, f, NULL);
}

JNI(void, callFrameLabelJNI)(JNIEnv *env, jclass cls, jstring path, jstring label, jint handle) {
	char *name = chars(env, label);
	call_frame(env, path, handle, -1, name);
	free(name);
}

/* --- variables and settings --- */

JNI(void, setVariableJNI)(JNIEnv *env, jclass cls, jstring path, jstring value, jint handle) {
	char *name = chars(env, path), *text = chars(env, value);
	control *c = locked(handle);
	if (c && name) {
		entry **e = lookup(&c->variables, name);
		if (*e) {
			free((*e)->value);
			(*e)->value = text ? strdup(text) : NULL;
		} else {
			*e = new_entry(name, text);
		}
	}
	pthread_mutex_unlock(&mutex);
	free(name);
	free(text);
}

JNI(jstring, getVariableJNI)(JNIEnv *env, jclass cls, jstring path, jint handle) {
	char *name = chars(env, path), *value = NULL;
	control *c = locked(handle);
	entry *e = c && name ? *lookup(&c->variables, name) : NULL;
	if (e && e->value)
		value = strdup(e->value);
	pthread_mutex_unlock(&mutex);
	free(name);
	jstring s = value ? (*env)->NewStringUTF(env, value) : NULL;
	free(value);
	return s;
}

JNI(void, setQualityJNI)(JNIEnv *env, jclass cls, jint handle, jint quality) {
	control *c = locked(handle);
	if (c)
		c->quality = quality;
	pthread_mutex_unlock(&mutex);
}

JNI(jint, getQualityJNI)(JNIEnv *env, jclass cls, jint handle) {
	control *c = locked(handle);
	jint quality = c ? c->quality : -1;
	pthread_mutex_unlock(&mutex);
	return quality;
}

JNI(void, setScaleJNI)(JNIEnv *env, jclass cls, jstring scale, jint handle) {
	char *text = chars(env, scale);
	control *c = locked(handle);
	if (c && text)
		snprintf(c->scale, sizeof c->scale, "%s", text);
	pthread_mutex_unlock(&mutex);
	free(text);
}

JNI(void, setWModeJNI)(JNIEnv *env, jclass cls, jstring wmode, jint handle) {
	char *text = chars(env, wmode);
	control *c = locked(handle);
	if (c && text)
		snprintf(c->wmode, sizeof c->wmode, "%s", text);
	pthread_mutex_unlock(&mutex);
	free(text);
}

/* The boolean setters keep the value and answer false for an unknown handle. */
JNI(jboolean, setBackgroundJNI)(JNIEnv *env, jclass cls, jint handle, jlong color) {
	control *c = locked(handle);
	if (c)
		c->background = color;
	pthread_mutex_unlock(&mutex);
	return c != NULL;
}

JNI(jboolean, setLoopJNI)(JNIEnv *env, jclass cls, jint handle, jboolean loop) {
	control *c = locked(handle);
	if (c)
		c->loop = loop;
	pthread_mutex_unlock(&mutex);
	return c != NULL;
}

JNI(jboolean, setMenuDisplayJNI)(JNIEnv *env, jclass cls, jint handle, jboolean menu) {
	control *c = locked(handle);
	if (c)
		c->menu = menu;
	pthread_mutex_unlock(&mutex);
	return c != NULL;
}

/* --- installation --- */

JNI(void, setReqFlashVerJNI)(JNIEnv *env, jclass cls, jstring id) {
	char *text = chars(env, id);
	pthread_mutex_lock(&mutex);
	free(required);
	required = text;
	pthread_mutex_unlock(&mutex);
}

JNI(jlong, getFlashVersionJNI)(JNIEnv *env, jclass cls, jstring id) {
	char *text = chars(env, id);
	jlong version = text ? flash_version(text) : 0;
	free(text);
	return version;
}

JNI(jboolean, hasATLJNI)(JNIEnv *env, jclass cls) {
	return JNI_TRUE;
}

/* Windows' own name for its folder. */
JNI(jstring, getSysDirJNI)(JNIEnv *env, jclass cls) {
	const char *dir = getenv("SystemRoot");
	return dir ? (*env)->NewStringUTF(env, dir) : NULL;
}

JNI(jboolean, registerJNI)(JNIEnv *env, jclass cls, jstring library) {
	char *path = chars(env, library);
	jboolean exists = path && !access(path, F_OK);
	pthread_mutex_lock(&mutex);
	if (exists && !*lookup(&registered, path))
		append(&registered, new_entry(path, NULL));
	pthread_mutex_unlock(&mutex);
	free(path);
	return exists;
}

JNI(jboolean, unregisterJNI)(JNIEnv *env, jclass cls, jstring library) {
	char *path = chars(env, library);
	pthread_mutex_lock(&mutex);
	entry **e = path ? lookup(&registered, path) : NULL, *found = e ? *e : NULL;
	if (found) {
		*e = found->next;
		found->next = NULL;
		free_entries(found);
	}
	pthread_mutex_unlock(&mutex);
	free(path);
	return found != NULL;
}

/* A licence check that always refuses; the trial build never asks it. */
JNI(jboolean, isValidKeyJNI)(JNIEnv *env, jclass cls, jstring key) {
	return JNI_FALSE;
}
