/*
 * libtransceiver: the native side of NativeManager. Only runPing is reached by any caller.
 * It sends count ICMP echo requests carrying cookie, interval ms apart, and waits up to timeout ms
 * for each reply. The result holds one "%.3f;" RTT in ms per request, "-1.000;" for a lost one,
 * or "-10" when no ICMP socket can be opened. A raw socket gets every echo reply on the machine, so
 * there a reply counts only when it comes from the pinged address and carries this call's own id.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/icmp6.h>
#include <netinet/ip.h>
#include <netinet/ip_icmp.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define IPV6 1

/* Calls running at the same time in this process each take their own id from this counter. */
static int next_id = 0;

static double now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000.0 + tv.tv_usec / 1000.0;
}

static unsigned short checksum(const unsigned char *data, int len) {
    unsigned long sum = 0;
    for (int i = 0; i + 1 < len; i += 2) {
        sum += (data[i] << 8) | data[i + 1];
    }
    if (len & 1) {
        sum += data[len - 1] << 8;
    }
    while (sum >> 16) {
        sum = (sum & 0xffff) + (sum >> 16);
    }
    return htons((unsigned short) ~sum);
}

/* Datagram ICMP socket first, as an Android app gets; raw socket when that is forbidden. */
static int open_icmp(int v6, int *raw) {
    int family = v6 ? AF_INET6 : AF_INET;
    int proto = v6 ? IPPROTO_ICMPV6 : IPPROTO_ICMP;
    int fd = socket(family, SOCK_DGRAM, proto);
    *raw = 0;
    if (fd < 0) {
        fd = socket(family, SOCK_RAW, proto);
        *raw = 1;
    }
    return fd;
}

/* Returns 1 when buf holds the echo reply with this id and sequence. */
static int is_reply(const unsigned char *buf, int len, int v6, int raw, int id, int seq) {
    int off = 0;
    if (!v6 && raw) {
        off = (buf[0] & 0x0f) * 4;
    }
    if (len < off + 8) {
        return 0;
    }
    const unsigned char *icmp = buf + off;
    int reply_type = v6 ? ICMP6_ECHO_REPLY : ICMP_ECHOREPLY;
    int got_id = (icmp[4] << 8) | icmp[5];
    int got_seq = (icmp[6] << 8) | icmp[7];
    /* A datagram socket rewrites the id to its own port, so only raw sockets check it. */
    return icmp[0] == reply_type && got_seq == seq && (!raw || got_id == id);
}

JNIEXPORT jstring JNICALL
Java_com_fensavio_transceiver_transceivertool_cpp_NativeManager_runPing(JNIEnv *env, jobject thiz,
        jint ipType, jstring ip, jbyteArray cookie, jint count, jint interval, jint timeout, jint sock) {
    int v6 = ipType == IPV6;
    struct sockaddr_storage addr;
    socklen_t addr_len;
    memset(&addr, 0, sizeof(addr));
    const char *host = (*env)->GetStringUTFChars(env, ip, NULL);
    int parsed;
    if (v6) {
        struct sockaddr_in6 *a6 = (struct sockaddr_in6 *) &addr;
        a6->sin6_family = AF_INET6;
        parsed = inet_pton(AF_INET6, host, &a6->sin6_addr);
        addr_len = sizeof(*a6);
    } else {
        struct sockaddr_in *a4 = (struct sockaddr_in *) &addr;
        a4->sin_family = AF_INET;
        parsed = inet_pton(AF_INET, host, &a4->sin_addr);
        addr_len = sizeof(*a4);
    }
    (*env)->ReleaseStringUTFChars(env, ip, host);
    if (parsed != 1) {
        return (*env)->NewStringUTF(env, "");
    }

    int raw;
    int fd = open_icmp(v6, &raw);
    if (fd < 0) {
        return (*env)->NewStringUTF(env, "-10");
    }
    /* A connected raw socket gets only the pinged address's packets. */
    if (raw) {
        connect(fd, (struct sockaddr *) &addr, addr_len);
    }

    int payload_len = cookie == NULL ? 0 : (*env)->GetArrayLength(env, cookie);
    int packet_len = 8 + payload_len;
    unsigned char *packet = calloc(1, packet_len);
    if (payload_len > 0) {
        (*env)->GetByteArrayRegion(env, cookie, 0, payload_len, (jbyte *) (packet + 8));
    }
    int id = (getpid() + __sync_fetch_and_add(&next_id, 1)) & 0xffff;
    size_t result_cap = (count > 0 ? count : 1) * 16 + 1;
    char *result = calloc(1, result_cap);
    unsigned char buf[65536];

    for (int seq = 1; seq <= count; seq++) {
        packet[0] = v6 ? ICMP6_ECHO_REQUEST : ICMP_ECHO;
        packet[1] = 0;
        packet[2] = packet[3] = 0;
        packet[4] = id >> 8;
        packet[5] = id & 0xff;
        packet[6] = seq >> 8;
        packet[7] = seq & 0xff;
        if (!v6) {
            /* The kernel fills the ICMPv6 checksum. */
            unsigned short sum = checksum(packet, packet_len);
            memcpy(packet + 2, &sum, 2);
        }
        double start = now_ms();
        double rtt = -1.0;
        if (sendto(fd, packet, packet_len, 0, (struct sockaddr *) &addr, addr_len) >= 0) {
            double left = timeout;
            while (left > 0) {
                struct pollfd pfd = {fd, POLLIN, 0};
                if (poll(&pfd, 1, (int) left) <= 0) {
                    break;
                }
                int len = recv(fd, buf, sizeof(buf), 0);
                if (len > 0 && is_reply(buf, len, v6, raw, id, seq)) {
                    rtt = now_ms() - start;
                    break;
                }
                left = timeout - (now_ms() - start);
            }
        }
        snprintf(result + strlen(result), result_cap - strlen(result), "%.3f;", rtt);
        if (seq < count && interval > 0) {
            usleep(interval * 1000);
        }
    }
    close(fd);
    free(packet);
    jstring ret = (*env)->NewStringUTF(env, result);
    free(result);
    return ret;
}
