// Stand-in for happy-dns 1.x DnsUdpResolver: the served happy-dns 0.2.16 lacks it, and the public
// DNS servers HttpRequest names cannot be reached from here. It contacts nobody and answers no
// records, so lookups fall through to the other resolvers and the system resolver.
package com.qiniu.android.dns.dns;

import com.qiniu.android.dns.Domain;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.NetworkInfo;
import com.qiniu.android.dns.Record;

public class DnsUdpResolver implements IResolver {

    public DnsUdpResolver(String server) {
    }

    @Override
    public Record[] resolve(Domain domain, NetworkInfo info) {
        return null;
    }
}
