/*
 * Shortest edit script between two arrays of tokens, compared with equals. The common head and
 * tail are skipped, and the middle is compared with the greedy O((N+M)D) algorithm, which keeps
 * only the frontier of each edit distance d, so a long text with few edits stays cheap.
 */
package com.brarotro.tools.text;

import java.util.ArrayList;
import java.util.List;

public class Diff {

  /** One hunk: deleted tokens of a from line0, inserted tokens of b from line1. */
  public static class change {
    public change link;
    public int inserted;
    public int deleted;
    public int line0;
    public int line1;

    change(int line0, int line1, int deleted, int inserted, change old) {
      this.line0 = line0;
      this.line1 = line1;
      this.deleted = deleted;
      this.inserted = inserted;
      this.link = old;
    }
  }

  private final Object[] a;
  private final Object[] b;

  public Diff(Object[] a, Object[] b) {
    this.a = a;
    this.b = b;
  }

  /**
   * Returns the changes as a linked list, in ascending order of line0 unless reverse is set, or
   * null when the arrays are equal.
   */
  public change diff_2(boolean reverse) {
    boolean[] deletedA = new boolean[a.length];
    boolean[] insertedB = new boolean[b.length];
    int head = 0;
    while (head < a.length && head < b.length && a[head].equals(b[head])) {
      head++;
    }
    int endA = a.length;
    int endB = b.length;
    while (endA > head && endB > head && a[endA - 1].equals(b[endB - 1])) {
      endA--;
      endB--;
    }
    compare(head, endA, head, endB, deletedA, insertedB);

    // Build the hunks from the marks; unmarked tokens of a and b pair up in order.
    change first = null;
    change last = null;
    int i = 0;
    int j = 0;
    while (i < a.length || j < b.length) {
      if ((i < a.length && deletedA[i]) || (j < b.length && insertedB[j])) {
        int line0 = i;
        int line1 = j;
        while (i < a.length && deletedA[i]) {
          i++;
        }
        while (j < b.length && insertedB[j]) {
          j++;
        }
        if (reverse) {
          first = new change(line0, line1, i - line0, j - line1, first);
        } else {
          change c = new change(line0, line1, i - line0, j - line1, null);
          if (last == null) {
            first = c;
          } else {
            last.link = c;
          }
          last = c;
        }
      } else {
        i++;
        j++;
      }
    }
    return first;
  }

  /** Marks a shortest edit script from a[a0..a1) to b[b0..b1). */
  private void compare(int a0, int a1, int b0, int b1, boolean[] deletedA, boolean[] insertedB) {
    int n = a1 - a0;
    int m = b1 - b0;
    int offset = n + m + 1;
    int[] v = new int[2 * offset + 1];
    List<int[]> trace = new ArrayList<int[]>();
    int found = -1;
    for (int d = 0; d <= n + m && found < 0; d++) {
      for (int k = -d; k <= d; k += 2) {
        int x;
        if (k == -d || (k != d && v[offset + k - 1] < v[offset + k + 1])) {
          x = v[offset + k + 1];
        } else {
          x = v[offset + k - 1] + 1;
        }
        int y = x - k;
        while (x < n && y < m && a[a0 + x].equals(b[b0 + y])) {
          x++;
          y++;
        }
        v[offset + k] = x;
        if (x >= n && y >= m) {
          found = d;
        }
      }
      // keep the frontier of this d (diagonals -d..d) for the walk back
      int[] frontier = new int[2 * d + 1];
      System.arraycopy(v, offset - d, frontier, 0, 2 * d + 1);
      trace.add(frontier);
    }
    // Walk back from the end, one edit per d.
    int x = n;
    int y = m;
    for (int d = found; d > 0; d--) {
      int[] prev = trace.get(d - 1);
      int k = x - y;
      int prevK;
      if (k == -d || (k != d && prev[k - 1 + d - 1] < prev[k + 1 + d - 1])) {
        prevK = k + 1;
      } else {
        prevK = k - 1;
      }
      int prevX = prev[prevK + d - 1];
      int prevY = prevX - prevK;
      if (prevK == k + 1) {
        insertedB[b0 + prevY] = true;
      } else {
        deletedA[a0 + prevX] = true;
      }
      x = prevX;
      y = prevY;
    }
  }
}
