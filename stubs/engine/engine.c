/* Stand-in for the game's native engine (not rebuilt here): it records what Java hands it and returns what a start or test queued through EngineStub. */
#include <jni.h>
#include <pthread.h>
#include <string.h>

/* Every native the stand-in implements, in one list: its name is its key for EngineStub.count(). */
#define CALLS(X) \
  X(ndkScreenSizeInit) X(ndkUpdateMultiMotionEvent) X(ndkUpdateAccelerationEvent) \
  X(ndkBgmEvent) X(ndkBgmPauseEvent) X(ndkSoundEvent) \
  X(ndkTimerSet) X(ndkScreenSizeUpdate) X(ndkSetDogModelLoadEnd) \
  X(ndkInit) X(ndkMain) X(ndkBlend) X(ndkTex2DRebuild) X(ndkModelRebuild) X(ndkCheckDogParam) X(ndkDogTextureRebuild) \
  X(ndkDogFlagSet) X(ndkFlagGet) X(ndkGetAdHiddenFlg) \
  X(ndkGetNowDogType) X(ndkSetResumeInit) X(ndkResumeInit) X(ndkLoadFlag) X(ndkRotateFlag) X(ndkLoadCount) \
  X(ndkGooglePlayManagerSendDataArrayClear) X(ndkGooglePlayManagerIsSendDataReportAchievement) \
  X(ndkGooglePlayManagerIsSendDataIncrementAchievement) X(ndkGooglePlayManagerIsSendDataReportScore) \
  X(ndkGooglePlayManagerIsSendDataBeginAchievement) X(ndkGooglePlayManagerIsSendDataBeginLeaderboard) \
  X(ndkGooglePlayManagerIsSendDataBeginAllLeaderboard) X(ndkGooglePlayManagerIsSendDataBeginLogin) \
  X(ndkGooglePlayManagerIsSendDataBeginLogout) X(ndkGooglePlayManagerGetSendDataParam) \
  X(ndkGooglePlayManagerGetSendDataID) X(ndkGooglePlayManagerGetSendDataArraySize) \
  X(ndkTex2DLoader) X(ndkPushNoticeSet) X(ndkPurchasedUpdate) X(ndkMotionSet) X(ndkModelLoader) X(ndkPurchasedItem)

#define AS_ENUM(n) C_##n,
#define AS_NAME(n) #n,
enum { CALLS(AS_ENUM) C_COUNT };
static const char *call_names[C_COUNT] = { CALLS(AS_NAME) };

/* Recorded values, readable through EngineStub.get(key); all start at 0. */
#define KEYS(X) \
  X(screenInitW) X(screenInitH) X(screenW) X(screenH) \
  X(touchCount) X(touchPointers) X(touchIndex) X(touchAction) X(touchX) X(touchY) \
  X(accelCount) X(accelX1000) X(accelY1000) X(accelZ1000) X(timer) \
  X(texCount) X(texLastId) X(modelCount) X(modelLastNo) X(coins) X(motion) \
  X(purchasedItem) X(purchased0) X(purchased1) X(purchased2) \
  X(loadFlag) X(rotateFlag) X(loadCount) X(dogFlag) X(resumeInit) X(isDraw) \
  X(soundQueued) X(bgmQueued) X(bgmPauseQueued) X(flagPending) X(gamesQueued) \
  X(adHidden) X(dogType) X(purchased)

#define AS_KEY(n) K_##n,
enum { KEYS(AS_KEY) K_COUNT };
static const char *key_names[K_COUNT] = { KEYS(AS_NAME) };

#define QCAP 256
typedef struct { int v[QCAP]; int head, len; } queue_t;

#define TEXCAP 1024
#define MODELCAP 512
#define GAMESCAP 64

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static long long calls[C_COUNT];
static long long vals[K_COUNT];
static queue_t q_sound, q_bgm, q_bgm_pause;
static int flag_word, ad_hidden, dog_type, purchased_state = 1;
static struct { int id, w, h, first; } tex[TEXCAP];
static int tex_n;
static struct { int no, len; } model[MODELCAP];
static int model_n;
static struct { int kind, id, param; } games[GAMESCAP];
static int games_n;
static jobject renderer; /* global ref to the GTRenderer last seen by an instance native */

#define LOCK() pthread_mutex_lock(&mu)
#define UNLOCK() pthread_mutex_unlock(&mu)

/* Rounds to the nearest thousandth, kept as a whole number (no libm needed). */
static long long milli(float f) { return (long long)(f * 1000.0f + (f >= 0 ? 0.5f : -0.5f)); }

static int q_push(queue_t *q, int v) {
  if (q->len == QCAP) return 0;
  q->v[(q->head + q->len++) % QCAP] = v;
  return 1;
}
static int q_pop(queue_t *q) {
  if (q->len == 0) return -1;
  int v = q->v[q->head];
  q->head = (q->head + 1) % QCAP;
  q->len--;
  return v;
}

/* Keep the GTRenderer `thiz`; replace the kept one if a different renderer arrives. */
static void keep(JNIEnv *env, jobject thiz, int c) {
  LOCK();
  calls[c]++;
  if (renderer == NULL || !(*env)->IsSameObject(env, renderer, thiz)) {
    if (renderer != NULL) (*env)->DeleteGlobalRef(env, renderer);
    renderer = (*env)->NewGlobalRef(env, thiz);
  }
  UNLOCK();
}

static void throw_iae(JNIEnv *env, const char *what, const char *name) {
  char msg[256];
  jclass cls = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
  if (cls == NULL) return;
  strcpy(msg, what);
  strncat(msg, name ? name : "(null)", sizeof msg - strlen(msg) - 1);
  (*env)->ThrowNew(env, cls, msg);
}

#define PKG(cls, m) Java_jp_torletor_cat_##cls##_##m
#define SET(k, v) do { LOCK(); vals[K_##k] = (v); UNLOCK(); } while (0)

/* ---- GTSurfaceView (instance) ---- */
JNIEXPORT void JNICALL PKG(GTSurfaceView, ndkScreenSizeInit)(JNIEnv *env, jobject o, jint w, jint h) {
  LOCK(); calls[C_ndkScreenSizeInit]++;
  vals[K_screenInitW] = vals[K_screenW] = w; vals[K_screenInitH] = vals[K_screenH] = h; UNLOCK();
}
JNIEXPORT void JNICALL PKG(GTSurfaceView, ndkUpdateMultiMotionEvent)(JNIEnv *env, jobject o, jint count, jint index, jint action, jint x, jint y) {
  LOCK(); calls[C_ndkUpdateMultiMotionEvent]++; vals[K_touchCount]++;
  vals[K_touchPointers] = count; vals[K_touchIndex] = index; vals[K_touchAction] = action;
  vals[K_touchX] = x; vals[K_touchY] = y; UNLOCK();
}

/* ---- AccelerometerListener, BgmPlayer, SoundPlayer (instance) ---- */
JNIEXPORT void JNICALL PKG(AccelerometerListener, ndkUpdateAccelerationEvent)(JNIEnv *env, jobject o, jfloat x, jfloat y, jfloat z) {
  LOCK(); calls[C_ndkUpdateAccelerationEvent]++; vals[K_accelCount]++;
  vals[K_accelX1000] = milli(x); vals[K_accelY1000] = milli(y);
  vals[K_accelZ1000] = milli(z); UNLOCK();
}
JNIEXPORT jint JNICALL PKG(BgmPlayer, ndkBgmEvent)(JNIEnv *env, jobject o) {
  LOCK(); calls[C_ndkBgmEvent]++; int v = q_pop(&q_bgm); UNLOCK(); return v;
}
JNIEXPORT jint JNICALL PKG(BgmPlayer, ndkBgmPauseEvent)(JNIEnv *env, jobject o) {
  LOCK(); calls[C_ndkBgmPauseEvent]++; int v = q_pop(&q_bgm_pause); UNLOCK(); return v;
}
JNIEXPORT jint JNICALL PKG(SoundPlayer, ndkSoundEvent)(JNIEnv *env, jobject o) {
  LOCK(); calls[C_ndkSoundEvent]++; int v = q_pop(&q_sound); UNLOCK(); return v;
}

/* ---- GTRenderer, static ---- */
JNIEXPORT void JNICALL PKG(GTRenderer, ndkTimerSet)(JNIEnv *env, jclass c, jlong t) {
  LOCK(); calls[C_ndkTimerSet]++; vals[K_timer] = t; UNLOCK();
}
JNIEXPORT jint JNICALL PKG(GTRenderer, ndkGetNowDogType)(JNIEnv *env, jclass c) {
  LOCK(); calls[C_ndkGetNowDogType]++; int v = dog_type; UNLOCK(); return v;
}

/* Game-services requests: kinds 0..7 as in EngineStub.GAMES_*. */
enum { G_REPORT_ACH, G_INCREMENT_ACH, G_REPORT_SCORE, G_BEGIN_ACH, G_BEGIN_LB, G_BEGIN_ALL_LB, G_LOGIN, G_LOGOUT };

static jint games_field(int c, jint index, int which) {
  LOCK();
  calls[c]++;
  int v = 0;
  if (index >= 0 && index < games_n)
    v = which == -1 ? games[index].id : which == -2 ? games[index].param : games[index].kind == which;
  UNLOCK();
  return v;
}
#define GAMES_IS(name, kind) \
  JNIEXPORT jint JNICALL PKG(GTRenderer, ndkGooglePlayManagerIsSendData##name)(JNIEnv *env, jclass c, jint i) { \
    return games_field(C_ndkGooglePlayManagerIsSendData##name, i, kind); }
GAMES_IS(ReportAchievement, G_REPORT_ACH)
GAMES_IS(IncrementAchievement, G_INCREMENT_ACH)
GAMES_IS(ReportScore, G_REPORT_SCORE)
GAMES_IS(BeginAchievement, G_BEGIN_ACH)
GAMES_IS(BeginLeaderboard, G_BEGIN_LB)
GAMES_IS(BeginAllLeaderboard, G_BEGIN_ALL_LB)
GAMES_IS(BeginLogin, G_LOGIN)
GAMES_IS(BeginLogout, G_LOGOUT)
JNIEXPORT jint JNICALL PKG(GTRenderer, ndkGooglePlayManagerGetSendDataID)(JNIEnv *env, jclass c, jint i) {
  return games_field(C_ndkGooglePlayManagerGetSendDataID, i, -1);
}
JNIEXPORT jint JNICALL PKG(GTRenderer, ndkGooglePlayManagerGetSendDataParam)(JNIEnv *env, jclass c, jint i) {
  return games_field(C_ndkGooglePlayManagerGetSendDataParam, i, -2);
}
JNIEXPORT jint JNICALL PKG(GTRenderer, ndkGooglePlayManagerGetSendDataArraySize)(JNIEnv *env, jclass c) {
  LOCK(); calls[C_ndkGooglePlayManagerGetSendDataArraySize]++; int v = games_n; UNLOCK(); return v;
}
JNIEXPORT void JNICALL PKG(GTRenderer, ndkGooglePlayManagerSendDataArrayClear)(JNIEnv *env, jclass c) {
  LOCK(); calls[C_ndkGooglePlayManagerSendDataArrayClear]++; games_n = 0; UNLOCK();
}

/* ---- GTRenderer, instance: each one keeps `this` ---- */
#define R_VOID(name) \
  JNIEXPORT void JNICALL PKG(GTRenderer, name)(JNIEnv *env, jobject o) { keep(env, o, C_##name); }
R_VOID(ndkSetDogModelLoadEnd)
R_VOID(ndkInit)
R_VOID(ndkBlend)
R_VOID(ndkTex2DRebuild)
R_VOID(ndkModelRebuild)
R_VOID(ndkCheckDogParam)
R_VOID(ndkDogTextureRebuild)
R_VOID(ndkResumeInit)

#define R_SET(name, key, type) \
  JNIEXPORT void JNICALL PKG(GTRenderer, name)(JNIEnv *env, jobject o, type v) { keep(env, o, C_##name); SET(key, v); }
R_SET(ndkMain, isDraw, jboolean)
R_SET(ndkSetResumeInit, resumeInit, jboolean)
R_SET(ndkLoadFlag, loadFlag, jboolean)
R_SET(ndkRotateFlag, rotateFlag, jboolean)
R_SET(ndkLoadCount, loadCount, jint)
R_SET(ndkDogFlagSet, dogFlag, jint)

JNIEXPORT void JNICALL PKG(GTRenderer, ndkScreenSizeUpdate)(JNIEnv *env, jobject o, jint w, jint h) {
  keep(env, o, C_ndkScreenSizeUpdate);
  LOCK(); vals[K_screenW] = w; vals[K_screenH] = h; UNLOCK();
}
#define R_GET(name, expr) \
  JNIEXPORT jint JNICALL PKG(GTRenderer, name)(JNIEnv *env, jobject o) { \
    keep(env, o, C_##name); LOCK(); int v = (expr); UNLOCK(); return v; }
R_GET(ndkGetAdHiddenFlg, ad_hidden)
JNIEXPORT jint JNICALL PKG(GTRenderer, ndkFlagGet)(JNIEnv *env, jobject o) {
  keep(env, o, C_ndkFlagGet);
  LOCK(); int v = flag_word; flag_word = 0; UNLOCK();
  return v;
}

/* ---- CatMain (static) ---- */
JNIEXPORT void JNICALL PKG(CatMain, ndkTex2DLoader)(JNIEnv *env, jclass c, jint id, jint w, jint h, jintArray px) {
  jint first = 0;
  if (px != NULL && (*env)->GetArrayLength(env, px) > 0) (*env)->GetIntArrayRegion(env, px, 0, 1, &first);
  LOCK();
  calls[C_ndkTex2DLoader]++; vals[K_texCount]++; vals[K_texLastId] = id;
  int i = 0;
  while (i < tex_n && tex[i].id != id) i++;
  if (i < TEXCAP) {
    if (i == tex_n) tex_n++;
    tex[i].id = id; tex[i].w = w; tex[i].h = h; tex[i].first = first;
  }
  UNLOCK();
}
JNIEXPORT void JNICALL PKG(CatMain, ndkModelLoader)(JNIEnv *env, jclass c, jint no, jbyteArray data) {
  int len = data != NULL ? (*env)->GetArrayLength(env, data) : 0;
  LOCK();
  calls[C_ndkModelLoader]++; vals[K_modelCount]++; vals[K_modelLastNo] = no;
  int i = 0;
  while (i < model_n && model[i].no != no) i++;
  if (i < MODELCAP) {
    if (i == model_n) model_n++;
    model[i].no = no; model[i].len = len;
  }
  UNLOCK();
}
JNIEXPORT void JNICALL PKG(CatMain, ndkPushNoticeSet)(JNIEnv *env, jclass c, jint coin) {
  LOCK(); calls[C_ndkPushNoticeSet]++; vals[K_coins] += coin; UNLOCK();
}
JNIEXPORT jboolean JNICALL PKG(CatMain, ndkPurchasedUpdate)(JNIEnv *env, jclass c) {
  LOCK(); calls[C_ndkPurchasedUpdate]++; int v = purchased_state; UNLOCK();
  return v ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT void JNICALL PKG(CatMain, ndkMotionSet)(JNIEnv *env, jclass c, jint motion) {
  LOCK(); calls[C_ndkMotionSet]++; vals[K_motion] = motion; UNLOCK();
}
JNIEXPORT void JNICALL PKG(CatMain, ndkPurchasedItem)(JNIEnv *env, jclass c, jint item) {
  LOCK();
  calls[C_ndkPurchasedItem]++; vals[K_purchasedItem] = item;
  if (item >= 0 && item <= 2) vals[K_purchased0 + item]++;
  UNLOCK();
}

/* ---- EngineStub (static): the start's and the tests' side ---- */
static jboolean push(JNIEnv *env, queue_t *q, jint v) {
  LOCK(); int ok = q_push(q, v); UNLOCK();
  return ok ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT jboolean JNICALL PKG(EngineStub, queueSound)(JNIEnv *env, jclass c, jint v) { return push(env, &q_sound, v); }
JNIEXPORT jboolean JNICALL PKG(EngineStub, queueBgm)(JNIEnv *env, jclass c, jint v) { return push(env, &q_bgm, v); }
JNIEXPORT jboolean JNICALL PKG(EngineStub, queueBgmPause)(JNIEnv *env, jclass c, jint v) { return push(env, &q_bgm_pause, v); }
JNIEXPORT void JNICALL PKG(EngineStub, setFlag)(JNIEnv *env, jclass c, jint v) { LOCK(); flag_word |= v; UNLOCK(); }
JNIEXPORT void JNICALL PKG(EngineStub, setAdHidden)(JNIEnv *env, jclass c, jint v) { LOCK(); ad_hidden = v; UNLOCK(); }
JNIEXPORT void JNICALL PKG(EngineStub, setDogType)(JNIEnv *env, jclass c, jint v) { LOCK(); dog_type = v; UNLOCK(); }
JNIEXPORT void JNICALL PKG(EngineStub, setPurchased)(JNIEnv *env, jclass c, jboolean v) { LOCK(); purchased_state = v != 0; UNLOCK(); }
JNIEXPORT jboolean JNICALL PKG(EngineStub, queueGamesRequest)(JNIEnv *env, jclass c, jint kind, jint id, jint param) {
  LOCK();
  int ok = games_n < GAMESCAP;
  if (ok) { games[games_n].kind = kind; games[games_n].id = id; games[games_n].param = param; games_n++; }
  UNLOCK();
  return ok ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT void JNICALL PKG(EngineStub, reset)(JNIEnv *env, jclass c) {
  LOCK();
  memset(calls, 0, sizeof calls); memset(vals, 0, sizeof vals);
  memset(&q_sound, 0, sizeof q_sound); memset(&q_bgm, 0, sizeof q_bgm); memset(&q_bgm_pause, 0, sizeof q_bgm_pause);
  flag_word = ad_hidden = dog_type = 0; purchased_state = 1;
  tex_n = model_n = games_n = 0;
  if (renderer != NULL) { (*env)->DeleteGlobalRef(env, renderer); renderer = NULL; }
  UNLOCK();
}
JNIEXPORT jlong JNICALL PKG(EngineStub, count)(JNIEnv *env, jclass c, jstring name) {
  const char *s = name != NULL ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
  int i = 0;
  while (s != NULL && i < C_COUNT && strcmp(s, call_names[i]) != 0) i++;
  jlong v = 0;
  if (s != NULL && i < C_COUNT) { LOCK(); v = calls[i]; UNLOCK(); }
  else throw_iae(env, "EngineStub.count: no native named ", s);
  if (s != NULL) (*env)->ReleaseStringUTFChars(env, name, s);
  return v;
}
JNIEXPORT jlong JNICALL PKG(EngineStub, get)(JNIEnv *env, jclass c, jstring key) {
  const char *s = key != NULL ? (*env)->GetStringUTFChars(env, key, NULL) : NULL;
  int i = 0;
  while (s != NULL && i < K_COUNT && strcmp(s, key_names[i]) != 0) i++;
  jlong v = 0;
  if (s != NULL && i < K_COUNT) {
    LOCK();
    switch (i) {
      case K_soundQueued: v = q_sound.len; break;
      case K_bgmQueued: v = q_bgm.len; break;
      case K_bgmPauseQueued: v = q_bgm_pause.len; break;
      case K_flagPending: v = flag_word; break;
      case K_gamesQueued: v = games_n; break;
      case K_adHidden: v = ad_hidden; break;
      case K_dogType: v = dog_type; break;
      case K_purchased: v = purchased_state; break;
      default: v = vals[i];
    }
    UNLOCK();
  } else throw_iae(env, "EngineStub.get: no key ", s);
  if (s != NULL) (*env)->ReleaseStringUTFChars(env, key, s);
  return v;
}
JNIEXPORT jintArray JNICALL PKG(EngineStub, texture)(JNIEnv *env, jclass c, jint id) {
  jint t[3];
  int found = 0;
  LOCK();
  for (int i = 0; i < tex_n; i++)
    if (tex[i].id == id) { t[0] = tex[i].w; t[1] = tex[i].h; t[2] = tex[i].first; found = 1; break; }
  UNLOCK();
  if (!found) return NULL;
  jintArray a = (*env)->NewIntArray(env, 3);
  if (a != NULL) (*env)->SetIntArrayRegion(env, a, 0, 3, t);
  return a;
}
JNIEXPORT jint JNICALL PKG(EngineStub, modelLength)(JNIEnv *env, jclass c, jint no) {
  int v = -1;
  LOCK();
  for (int i = 0; i < model_n; i++) if (model[i].no == no) { v = model[i].len; break; }
  UNLOCK();
  return v;
}
JNIEXPORT jobject JNICALL PKG(EngineStub, renderer)(JNIEnv *env, jclass c) {
  LOCK();
  jobject r = renderer != NULL ? (*env)->NewLocalRef(env, renderer) : NULL;
  UNLOCK();
  return r;
}
