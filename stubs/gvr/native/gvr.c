/*
 * Stand-in for the GVR SDK's libgvr: a context for GvrApi and the head rotation calls that
 * libmivonor makes. There is no headset here: the head turns slowly about the vertical axis,
 * YAW_RATE radians a second since the context was made.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <time.h>
#include "vr/gvr/capi/include/gvr.h"

#define YAW_RATE 0.2

struct gvr_context_ {
  int64_t start_nanos;
};

gvr_clock_time_point gvr_get_time_point_now(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  gvr_clock_time_point now = {(int64_t)ts.tv_sec * 1000000000 + ts.tv_nsec};
  return now;
}

gvr_mat4f gvr_get_head_space_from_start_space_rotation(const gvr_context *gvr, gvr_clock_time_point time) {
  double yaw = YAW_RATE * (time.monotonic_system_time_nanos - gvr->start_nanos) / 1e9;
  float c = (float)cos(yaw), s = (float)sin(yaw);
  gvr_mat4f r = {{{c, 0, s, 0}, {0, 1, 0, 0}, {-s, 0, c, 0}, {0, 0, 0, 1}}};
  return r;
}

JNIEXPORT jlong JNICALL Java_com_google_vr_ndk_base_GvrApi_nativeCreateContext(JNIEnv *env, jclass cls) {
  gvr_context *gvr = malloc(sizeof(gvr_context));
  gvr->start_nanos = gvr_get_time_point_now().monotonic_system_time_nanos;
  return (jlong)(intptr_t)gvr;
}
