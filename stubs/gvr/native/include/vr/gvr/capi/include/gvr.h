/* Stand-in for the GVR C API header: only the types and calls that libmivonor uses. */
#ifndef VR_GVR_CAPI_INCLUDE_GVR_H_
#define VR_GVR_CAPI_INCLUDE_GVR_H_

#include <stdint.h>

typedef struct gvr_context_ gvr_context;

typedef struct gvr_clock_time_point {
  int64_t monotonic_system_time_nanos;
} gvr_clock_time_point;

/* Row-major 4x4 matrix. */
typedef struct gvr_mat4f {
  float m[4][4];
} gvr_mat4f;

gvr_clock_time_point gvr_get_time_point_now(void);

gvr_mat4f gvr_get_head_space_from_start_space_rotation(const gvr_context *gvr, gvr_clock_time_point time);

#endif
