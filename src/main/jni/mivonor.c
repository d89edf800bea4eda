/*
 * Head tracking for GameActivity: reads the head rotation from the GVR C API and sends it to the
 * PC over UDP, to TRACKING_PORT of the server's address, every SEND_INTERVAL_US.
 * Each packet is big-endian 32-bit floats: the quaternion x, y, z, w (16 bytes), or the angles
 * yaw, pitch, roll in radians (12 bytes).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include "vr/gvr/capi/include/gvr.h"

#define TRACKING_PORT 2678
#define SEND_INTERVAL_US 10000

/* Each nativeStopSensors ends the loop that was running. */
static volatile int stop_count;

static void put_floats(unsigned char *out, const float *values, int count) {
  for (int i = 0; i < count; i++) {
    uint32_t bits;
    memcpy(&bits, &values[i], 4);
    bits = htonl(bits);
    memcpy(out + 4 * i, &bits, 4);
  }
}

/* q = x, y, z, w of the rotation in the upper 3x3 of m. */
static void to_quaternion(const gvr_mat4f *r, float *q) {
  const float (*m)[4] = r->m;
  float trace = m[0][0] + m[1][1] + m[2][2], s;
  if (trace > 0) {
    s = 2 * sqrtf(trace + 1);
    q[0] = (m[2][1] - m[1][2]) / s; q[1] = (m[0][2] - m[2][0]) / s; q[2] = (m[1][0] - m[0][1]) / s; q[3] = s / 4;
  } else if (m[0][0] > m[1][1] && m[0][0] > m[2][2]) {
    s = 2 * sqrtf(1 + m[0][0] - m[1][1] - m[2][2]);
    q[0] = s / 4; q[1] = (m[0][1] + m[1][0]) / s; q[2] = (m[0][2] + m[2][0]) / s; q[3] = (m[2][1] - m[1][2]) / s;
  } else if (m[1][1] > m[2][2]) {
    s = 2 * sqrtf(1 + m[1][1] - m[0][0] - m[2][2]);
    q[0] = (m[0][1] + m[1][0]) / s; q[1] = s / 4; q[2] = (m[1][2] + m[2][1]) / s; q[3] = (m[0][2] - m[2][0]) / s;
  } else {
    s = 2 * sqrtf(1 + m[2][2] - m[0][0] - m[1][1]);
    q[0] = (m[0][2] + m[2][0]) / s; q[1] = (m[1][2] + m[2][1]) / s; q[2] = s / 4; q[3] = (m[1][0] - m[0][1]) / s;
  }
}

/* yaw about the vertical axis, pitch about the horizontal one, roll about the view axis. */
static void to_angles(const float *q, float *a) {
  float x = q[0], y = q[1], z = q[2], w = q[3];
  float sin_pitch = 2 * (w * x - y * z);
  a[0] = atan2f(2 * (w * y + x * z), 1 - 2 * (x * x + y * y));
  a[1] = asinf(sin_pitch > 1 ? 1 : sin_pitch < -1 ? -1 : sin_pitch);
  a[2] = atan2f(2 * (w * z + x * y), 1 - 2 * (x * x + z * z));
}

JNIEXPORT void JNICALL Java_com_obvatia_vr_GameActivity_nativeStartSensors(JNIEnv *env, jclass cls,
    jlong native_gvr_context, jstring ip, jboolean send_quaternion) {
  int session = stop_count;
  const gvr_context *gvr = (const gvr_context *)(intptr_t)native_gvr_context;
  struct sockaddr_in address;
  memset(&address, 0, sizeof(address));
  address.sin_family = AF_INET;
  address.sin_port = htons(TRACKING_PORT);
  const char *host = (*env)->GetStringUTFChars(env, ip, NULL);
  int valid = inet_pton(AF_INET, host, &address.sin_addr) == 1;
  (*env)->ReleaseStringUTFChars(env, ip, host);
  int fd = valid ? socket(AF_INET, SOCK_DGRAM, 0) : -1;
  if (fd < 0) {
    return;
  }

  while (session == stop_count) {
    gvr_mat4f rotation = gvr_get_head_space_from_start_space_rotation(gvr, gvr_get_time_point_now());
    float q[4], angles[3];
    unsigned char packet[16];
    to_quaternion(&rotation, q);
    if (send_quaternion) {
      put_floats(packet, q, 4);
    } else {
      to_angles(q, angles);
      put_floats(packet, angles, 3);
    }
    sendto(fd, packet, send_quaternion ? 16 : 12, 0, (struct sockaddr *)&address, sizeof(address));
    usleep(SEND_INTERVAL_US);
  }
  close(fd);
}

JNIEXPORT void JNICALL Java_com_obvatia_vr_GameActivity_nativeStopSensors(JNIEnv *env, jclass cls) {
  stop_count++;
}
