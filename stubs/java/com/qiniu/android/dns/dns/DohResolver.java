// Stand-in for happy-dns 1.x DohResolver (DNS over HTTPS): the served happy-dns 0.2.16 lacks it,
// and the DoH server HttpRequest names cannot be reached from here. It contacts nobody and
// answers no records, so lookups fall through to the other resolvers and the system resolver.
package com.qiniu.android.dns.dns;

import com.qiniu.android.dns.Domain;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.NetworkInfo;
import com.qiniu.android.dns.Record;

public class DohResolver implements IResolver {

    public DohResolver(String server) {
    }

    @Override
    public Record[] resolve(Domain domain, NetworkInfo info) {
        return null;
    }
}
