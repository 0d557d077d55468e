/*
 * Keeps three on-device lists (the IP list and two app lists) as files under the app's files
 * directory, each file holding a key taken from its download URL on the first line and then one
 * entry per line. The URL setters fill urlsByType; syncAll walks that map, uses needsUpdate to
 * compare each URL's key with the stored first line, downloads only lists whose key changed,
 * writes them and hands the re-read set to the SyncListener. readList and containsAddress are
 * static, so callers can query stored lists without an instance or a sync.
 */
package io.presage;

import android.content.Context;

import okhttp3.Headers;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import io.presage.config.ChoiBounge;
import io.presage.cache.IPv6Parser;
import io.presage.cache.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ListSyncManager {
  private Context context;

  private SyncListener listener;

  private String blacklistIpsUrl;

  private String blacklistAppsUrl;

  private String whitelistAppsUrl;

  /**
   * Holds the URL last set for each list; a null or empty value makes syncAll skip that list.
   * EnumMap iterates in declaration order, so the IP list is handled first.
   */
  private EnumMap<ListType, String> urlsByType =
      new EnumMap<ListType, String>(ListType.class);

  public enum ListType {
    BLACKLIST_IPS, BLACKLIST_APPS_FOR_USAGE, WHITELIST_APPS_FOR_IPS;
  }

  public interface SyncListener {
    void onIpsLoaded(Set<String> ips);

    void onAppsForUsageLoaded(Set<String> apps);

    void onAppsForIpsLoaded(Set<String> apps);
  }

  public ListSyncManager(Context context) {
    this.context = context;
  }

  /**
   * Unpacks a big-endian int into dotted IPv4 text, most significant byte first: 0xC0A80001 gives
   * 192.168.0.1. Masking with 0xFF keeps the sign bits of a negative int out of each octet.
   */
  private String intToIp(int i) {
    return ((i >> 24) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
        + ((i >> 8) & 0xFF) + "." + (i & 0xFF);
  }

  /**
   * Returns the stored entries as a set: a missing file gives an empty set, duplicate lines
   * collapse, and on a read error the exception is printed and the lines read so far are returned.
   */
  public static Set<String> readList(Context context, ListType type) {

    String file = null;

    switch (type) {
      case BLACKLIST_IPS:
        file = "BlacklistIps";
        break;
      case BLACKLIST_APPS_FOR_USAGE:
        file = "BlacklistAppsForUsage";
        break;
      case WHITELIST_APPS_FOR_IPS:
        file = "WhitelistAppsForIps";
        break;
      default:
        return null;
    }

    Set<String> apps = new HashSet<String>();

    File listFile = new File(context.getFilesDir(), file);

    if (!listFile.exists()) {
      return apps;
    }

    BufferedSource source = null;
    try {
      source = Okio.buffer(Okio.source(listFile));
      // The first line holds the key of the list, not an entry
      source.readUtf8Line();
      while (!source.exhausted()) {
        apps.add(source.readUtf8Line());
      }
      if (source != null) {
        source.close();
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return apps;
  }

  // Body format: an int count of IPv4 addresses, those addresses as ints,
  // then IPv6 addresses as 16 raw bytes each until the end
  @SuppressWarnings("resource")
  private void writeAddresses(Response response, BufferedSink sink)
      throws IOException {

    if (response == null || sink == null) {
      return;
    }

    BufferedSource source = response.body().source();
    if (source == null || source.exhausted()) {
      return;
    }

    // readInt consumes four big-endian bytes, the same packing that intToIp undoes.
    int ipCount = source.readInt();
    Logger.debug(TAG, ipCount + " ipv4");
    for (int i = 0; i < ipCount; i++) {
      sink.writeUtf8(intToIp(source.readInt()) + "\n");
    }

    int ipv6count = 0;
    // Each remaining 16 bytes become eight zero-padded four-digit hex groups, so addresses are
    // stored uncompressed, e.g. 2001:0db8:0000:0000:0000:0000:0000:0001.
    while (!source.exhausted()) {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < 8; i++) {
        builder.append(source.readByteString(2).hex().toLowerCase());
        if (i != 7) {
          builder.append(":");
        }
      }
      builder.append("\n");
      sink.writeUtf8(builder.toString());
      ipv6count++;
    }
    Logger.debug(TAG, ipv6count + " ipv6");
  }

  /**
   * Returns false only when the file exists and its first line equals the given value; a missing
   * or unreadable file, or a different value, means a download. The url parameter receives the key
   * produced by extractKey, not the full URL.
   */
  private boolean needsUpdate(ListType type, String url) {

    File listFile = null;
    String firstLine = null;
    BufferedSource source = null;

    switch (type) {
      case BLACKLIST_IPS:
        listFile = new File(context.getFilesDir(), "BlacklistIps");
        break;
      case BLACKLIST_APPS_FOR_USAGE:
        listFile = new File(context.getFilesDir(), "BlacklistAppsForUsage");
        break;
      case WHITELIST_APPS_FOR_IPS:
        listFile = new File(context.getFilesDir(), "WhitelistAppsForIps");
        break;
      default:
        return true;
    }

    if (!listFile.exists()) {
      return true;
    }

    try {
      source = Okio.buffer(Okio.source(listFile));
      firstLine = source.readUtf8Line();
      source.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return true;
    }

    if (url.equals(firstLine)) {
      return false;
    }

    return true;
  }

  private boolean isEntryStale(Map.Entry<ListType, String> entry) {
    return needsUpdate(entry.getKey(), extractKey(entry.getValue()));
  }

  /**
   * IPv4 input is normalised by getHostAddress to the same dotted form intToIp writes; IPv6 goes
   * through IPv6Parser and is lower-cased to match stored hex. Null or empty sets and unresolvable
   * input give false, and a host name instead of a literal is resolved by getByName.
   */
  public static boolean containsAddress(Set<String> values, String ip) {

    if (values == null || values.isEmpty()) {
      return false;
    }

    try {
      InetAddress addr = InetAddress.getByName(ip);
      if (addr instanceof Inet6Address) {
        return values.contains(IPv6Parser.parse(ip).getAddress().toLowerCase());
      } else if (addr instanceof Inet4Address) {
        return values.contains(addr.getHostAddress());
      }
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
    return false;
  }

  private static final String TAG = ListSyncManager.class.getSimpleName();

  // Key is the part of the file name between the last '_' and the first '.'
  private String extractKey(String url) {
    if (url == null) {
      return null;
    }
    // Example: a URL ending in /ips_v42.bin yields file name ips_v42.bin and key v42. The file
    // name must contain a '.' after its last '_', or substring throws.
    String fileName = url.substring(url.lastIndexOf('/') + 1);

    return fileName.substring(fileName.lastIndexOf('_') + 1,
        fileName.indexOf('.'));
  }

  @SuppressWarnings("resource")
  public void syncAll() {

    // Uses the client from getProcessBridge when there is one, otherwise builds a new ChoiBounge
    // for this context.
    ChoiBounge client =
        io.presage.config.ChangKoehan.getInstance().getProcessBridge();
    if (client == null) {
      client = new ChoiBounge(context, true);
    }

    if (urlsByType == null) {
      return;
    }

    if (urlsByType.entrySet() == null) {
      return;
    }

    for (Map.Entry<ListType, String> entry : urlsByType.entrySet()) {
      if (entry.getValue() == null) {
        continue;
      }

      if (entry.getValue().isEmpty()) {
        continue;
      }

      String file = null;

      switch (entry.getKey()) {
        case BLACKLIST_IPS:
          file = "BlacklistIps";
          break;
        case BLACKLIST_APPS_FOR_USAGE:
          file = "BlacklistAppsForUsage";
          break;
        case WHITELIST_APPS_FOR_IPS:
          file = "WhitelistAppsForIps";
          break;
        default:
          return;
      }

      // Only lists whose stored key differs from the URL's key are requested, so an unchanged URL
      // costs no network call.
      if (isEntryStale(entry)) {
        Response response = null;
        try {
          response =
              client.execute(entry.getValue(), new Headers.Builder()
                  .build(), 0, "");

          if (response.isSuccessful()) {
            File listFile = new File(context.getFilesDir(), file);

            if (!listFile.exists()) {
              listFile.createNewFile();
            }

            // Okio.sink on a File truncates it, so the list is rewritten from scratch; the key
            // line goes first because needsUpdate and readList both expect it there.
            BufferedSink sink = Okio.buffer(Okio.sink(listFile));
            sink.writeUtf8(extractKey(entry.getValue()) + "\n");

            // Only the IP list arrives in binary and is turned into text lines; app list bodies
            // are copied byte for byte, so they must already be one entry per line.
            if (entry.getKey() == ListType.BLACKLIST_IPS) {
              writeAddresses(response, sink);
            } else {
              sink.writeAll(response.body().source());
            }

            sink.close();

            // The listener receives the set re-read from disk, so it sees exactly what readList
            // returns later.
            if (listener != null) {
              switch (entry.getKey()) {
                case BLACKLIST_IPS:
                  listener.onIpsLoaded(readList(context, entry.getKey()));
                  break;
                case BLACKLIST_APPS_FOR_USAGE:
                  listener
                      .onAppsForUsageLoaded(readList(context, entry.getKey()));
                  break;
                case WHITELIST_APPS_FOR_IPS:
                  listener.onAppsForIpsLoaded(readList(context, entry.getKey()));
                  break;
                default:
                  break;
              }
            }
          }
        } catch (Exception e) {
          // Any failure, including a body shorter than its IPv4 count promises, is logged and the
          // loop moves on to the next list; the finally closes the response either way.
          Logger.debug(TAG, "sync failed", e);
        } finally {
          if (response != null) {
            response.close();
          }
        }
      }

    }
  }

  public void setListener(SyncListener listener) {
    this.listener = listener;
  }

  /**
   * Each setter stores the URL in its field and in urlsByType; passing null keeps the entry, which
   * syncAll then skips.
   */
  public void setBlacklistIpsUrl(String url) {
    this.blacklistIpsUrl = url;
    urlsByType.put(ListType.BLACKLIST_IPS, blacklistIpsUrl);
  }

  public void setBlacklistAppsUrl(String url) {
    this.blacklistAppsUrl = url;
    urlsByType.put(ListType.BLACKLIST_APPS_FOR_USAGE, blacklistAppsUrl);
  }

  public void setWhitelistAppsUrl(String url) {
    this.whitelistAppsUrl = url;
    urlsByType.put(ListType.WHITELIST_APPS_FOR_IPS, whitelistAppsUrl);
  }

}
