/*
 * Answers word queries against a sorted, prefix-compressed tree index that is read in 2048-byte
 * sectors from the database, starting at a base address whose first four bytes give the root
 * sector. Position decodes one sector entry by entry. find descends from the root to the leaf
 * entry at or after a key, and range scans then walk leaf sectors in storage order between a begin
 * key and an end key. Boolean expressions are parsed into postfix form, each word becomes a leaf
 * range plus a wildcard test, and the resulting MatchObjects are combined on a stack. Approximate
 * search scores every leaf entry by edit count and groups documents into tolerance levels,
 * reporting progress through main.continueThis, which can stop a scan early.
 */
package emp.hbu.daka;

import java.util.Stack;
import java.util.Vector;

public class GetIndex
{
  private Main main;
  private Database database;
  /**
   * compBase is the database address that every index read is relative to. indexBase is the root
   * sector's offset from it. maxDoc sizes every MatchObject and is also lookup's no-match value.
   */
  private int maxDoc, compBase, indexBase;
  
  
  public GetIndex(Main main, Database database, int addr, int maxDoc)
  {
    this.main=main;
    this.database=database;
    this.maxDoc=maxDoc;
    this.compBase=addr;
    // The first four bytes at compBase hold the root sector offset, read big-endian.
    this.indexBase=readCompInt(0);
  }
  
  
  
  /**
   * Returns the address of the first entry at or after target in the leaf that find reaches, or
   * maxDoc when find stops past that sector's last entry. If prefix is non-null, its first slot is
   * set to whether target is a prefix of that entry's word, and to false when there is no entry;
   * for example, "hou" landing on "house" gives true.
   */
  public int lookup(String target, boolean[] prefix)
  {
    byte[] searched=getBytes(target);
    Position p=find(searched);
    
    //No match?
    int addr;
    if (p.offset<p.length)
      addr=p.getAddr();
    else
      addr=maxDoc;
    
    //Check for prefix
    if (prefix!=null)
    {
      byte[] found;
      if (p.offset<p.length)
        found=p.getWord();
      else
        found=new byte[0];
      prefix[0]=isPrefix(searched, found);
    }
    
    return addr;
  }
  
  
  
  /**
   * Searches for the given PG-search expression. Null is returned in case of 
   * errors in the search expression.
   *
   * @param expr The PG-search expression
   * @return A MatchObject for the expression
   */
  public MatchObject search(String expr)
  {
    // Any exception from parsing or evaluating, parse errors included, leaves object null.
    MatchObject object=null;
    try
    {
      byte[] bexpr=getBytes(expr);
      Vector<Object> sexpr=parse(bexpr);
      // The total run length over all words is the denominator for progress percentages, so
      // evaluation starts at zero of it.
      int runLength=evaluateRunLength(sexpr, null);
      object=evaluate(sexpr, 0, runLength);
    }
    catch (Exception e)
    {
    }
    
    return object;
  }
  
  
  
  /**
   * Searches for the given PG-search expression. Null is returned in case of 
   * errors in the search expression.
   *
   * @param expr The PG-search expression
   * @param prio The minimum priority treshold
   * @return A MatchObject for the expression
   */
  public MatchObject searchWithPrio(String expr, int prio)
  {
    MatchObject object=null;
    try
    {
      byte[] bexpr=getBytes(expr);
      Vector<Object> sexpr=parse(bexpr);
      // With a priority, each word becomes prio lookups, one per leading priority byte from prio
      // down to 1, and the run lengths cover all of them.
      int runLength=evaluateRunLength(sexpr, null, prio);
      object=evaluate(sexpr, 0, runLength, prio);
    }
    catch (Exception e)
    {
    }
    
    return object;
  }
  
  
  
  /**
   * Performs an exact match search for a single word.
   *
   * @param expr The word to search for
   * @return The matching index for the word, or -1 if no match
   */
  public int searchOne(String expr)
  {
    byte[] bexpr=getBytes(expr);
    // Only the single entry that find lands on is tested, so a pattern with wildcards matches only
    // if that one entry fits it.
    return evaluatePatternOne(bexpr);
  }
  
  
  
  /**
   * Returns up to maxMatch document numbers by calling mo.next repeatedly, passing 0 first and
   * then each previous result. A failed parse yields an empty array.
   */
  public int[] searchSet(String expr, int maxMatch)
  {
    MatchObject mo=search(expr);
    int[] res=new int[mo==null ? 0 : Math.min(maxMatch, mo.size())];
    
    int j=0;
    for (int i=0; i<res.length; i++)
    {
      j=mo.next(j);
      res[i]=j;
    }
    
    return res;
  }
  
  
  
  public MatchObject[] weedMatchObjects(MatchObject[] mo, boolean removeEmpty)
  {
    // The array is copied into a vector so compressMatchObjects can remove entries; the
    // MatchObjects themselves are changed in place.
    Vector<MatchObject> moa=new Vector<MatchObject>();
    for (int i=0; i<mo.length; i++)
      moa.add(mo[i]);
    
    return compressMatchObjects(moa, removeEmpty);
  }
  
  
  
  public MatchObject[] searchApprox(String[] word)
  {
    byte[][] bword=new byte[word.length][];
    for (int i=0; i<word.length; i++)
      bword[i]=getBytes(word[i]);
    MatchObject[] mo=evaluateApprox(bword);
    
    return mo;
  }
  
  
  
  public SearchExpression getSearchExpression(String expr)
  {
    // Keeps only the postfix token list; se becomes null when parsing throws.
    SearchExpression se=new SearchExpression();
    
    try
    {
      byte[] bexpr=getBytes(expr);
      Vector<Object> sexpr=parse(bexpr);
      se.expr=sexpr;
    }
    catch (Exception e)
    {
      se=null;
    }
    
    return se;
  }
  
  
  
  /**
   * Operators are ignored: the result is true if word fits any word operand under the recMatch
   * wildcard rules, so "a&!b" accepts both a and b.
   */
  public boolean testMatch(SearchExpression se, String word)
  {
    boolean result;
    
    byte[] bword=this.getBytes(word);
    for (int i=0; i<se.expr.size(); i++)
      if (se.expr.get(i) instanceof byte[])
        if (match((byte[])se.expr.get(i), bword))
        {
          result=true;
          return result;
        }
    result=false;
    return result;
  }
  
  
  
  private byte[] getBytes(String s)
  {
    byte[] bs=null;
    
    try
    {
      // Latin-1 gives one byte per char, so byte positions equal char positions. Chars outside
      // Latin-1 become '?', which the matcher then treats as a one-byte wildcard.
      bs=s.getBytes("ISO8859_1");
    }
    catch (Exception e)
    {
    }
    
    return bs;
  }
  
  
  
  /**
   * In each sector it skips entries whose word is below target. At an inner level it then follows
   * the child address of the first entry that is not below target, or of the sector's last entry
   * if all are below. On a leaf it returns with offset on the first entry at or after target, or
   * at length if that sector has none.
   */
  private Position find(byte[] target)
  {
    Position p=new Position(indexBase);
    
    while (true) //To avoid tailrecursion
    {
      boolean more=true;
      
      //Loop through this sector
      while (compare(p.getWord(), target)<0)
      {
        // next records the entry just passed as last, which getLastAddr reads once the sector runs
        // out.
        more=p.next();
        if (!more)
          break;
      }
      
      //Is this a leaf?
      if (p.level==0)
        break;
      
      //It wasn't - move to subtree
      if (more)
        p=new Position(p.getAddr());
      else
        p=new Position(p.getLastAddr());
    }
    
    return p;
  }
  
  
  
  private int getDistance(Position p1, Position p2)
  {
    // Distance in bytes between absolute positions (sector offset plus offset in sector); it is
    // positive while p1 lies before p2 in storage order.
    int len=p2.addr+p2.offset-(p1.addr+p1.offset);
    return len;
  }
  
  
  
  
  //Compare two strings, unsigned
  private int compare(byte[] first, byte[] second)
  {
    // Bytes compare as unsigned 0..255. When one array is a prefix of the other, the missing byte
    // counts as 0, so "ab" sorts below "abc" and compares equal to a,b,0.
    int n1=first.length;
    int n2=second.length;
    
    int n=Math.min(n1, n2);
    
    int i;
    for (i=0; i<n; i++)
    {
      if (first[i]!=second[i])
        break;
    }
    
    int c1, c2;
    c1=c2=0;
    
    if (i<n1)
    {
      c1=first[i]&0xFF;
    }
    
    if (i<n2)
    {
      c2=second[i]&0xFF;
    }
    
    return c1-c2;
  }
  
  
  
  //Parse a PG-word expression
  private Vector<Object> parse(byte[] expr)
    throws Exception
  {
    //The expression is a vector of:
    //Strings (&, |, !)
    //byte[]-s (the words)
    Vector<Object> res=new Vector<Object>();
    
    // pos is a one-slot array so the recursive parse methods share and advance a single cursor.
    // The output is postfix: "a&!b" becomes a, b, "!", "&". An empty string gives an empty list,
    // which evaluate treats as match-all.
    int[] pos=new int[1];
    
    if (expr.length!=0)
    {
      pos[0]=0;
      
      //Expected a one or more expressions
      parseExpr(expr, pos, res);
      
      //Check end of string
      if (pos[0]!=expr.length)
        parseError("Expected end-of-string", pos);
    }
    
    return res;
  }
  
  
  
  private void parseExpr(byte[] expr, int[] pos, Vector<Object> res)
    throws Exception
  {
    parseSimple(expr, pos, res);
    // A chain uses one operator only. After the first & or |, only that same operator continues
    // the loop, so "a&b|c" stops at the | and a caller reports a parse error; mixing needs
    // parentheses.
    if (pos[0]<expr.length&&expr[pos[0]]=='&')
    {
      while (pos[0]<expr.length&&expr[pos[0]]=='&')
      {
        pos[0]++;
      
        parseSimple(expr, pos, res);
        
        // Each operator is appended after its right operand, so "a&b&c" becomes a b & c &, which
        // evaluates left to right.
        res.add("&");
      }
    }
    else if (pos[0]<expr.length&&expr[pos[0]]=='|')
    {
      while (pos[0]<expr.length&&expr[pos[0]]=='|')
      {
        pos[0]++;
        
        parseSimple(expr, pos, res);
        
        res.add("|");
      }
    }
  }
  
  
  
  private void parseSimple(byte[] expr, int[] pos, Vector<Object> res)
    throws Exception
  {
    if (pos[0]==expr.length)
      parseError("Expected more", pos);
    
    // ! binds tighter than & and |, applies to one simple term, and may repeat.
    if (expr[pos[0]]=='!')
    {
      pos[0]++;
      parseSimple(expr, pos, res);
      res.add("!");
    }
    else
    {
      parseBasic(expr, pos, res);
    }
  }
  
  
  
  private void parseBasic(byte[] expr, int[] pos, Vector<Object> res)
    throws Exception
  {
    // A word is the longest run of bytes that are none of ( ) ! & |, so spaces and wildcard
    // characters belong to the word.
    char ch=(char)expr[pos[0]];
    
    if (ch=='(')
    {
      pos[0]++;
      
      parseExpr(expr, pos, res);
      
      if (pos[0]==expr.length||expr[pos[0]]!=')')
        parseError("Expected ')'", pos);
      
      pos[0]++;
    }
    else
    {
      // This also rejects an empty word, such as ')' or '&' where a term should start.
      if (-1!="()!&|".indexOf(ch))
        parseError("Unexpected character", pos);
      
      int i=pos[0];
      
      while (i<expr.length)
      {
        // Bytes above 0x7F are negative here and never found in the operator string, so they
        // always belong to the word.
        if (-1!="()!&|".indexOf(expr[i]))
          break;
        i++;
      }
      
      byte[] b=new byte[i-pos[0]];
      for (int j=0; j<b.length; j++)
        b[j]=expr[pos[0]+j];
      pos[0]=i;
      res.add(b);
    }
  }
  
  
  
  private void parseError(String txt, int[] pos)
    throws Exception
  {
    throw new Exception("Parse error at: "+pos[0]+": "+txt);
  }
  
  
  
  //Evaluate the parse tree and return a MatchObject
  private MatchObject evaluate(Vector<Object> expr,
                               int startRunLength,
                               int totalRunLength)
  {
    // Each word pushes its MatchObject. & and | pop two objects and push the first after modifying
    // it in place, and ! negates the top. A well-formed list leaves exactly one result.
    Stack<MatchObject> stack=new Stack<MatchObject>();
    
    Vector<Integer> runLengths=new Vector<Integer>();
    // These are per-word run lengths in token order. Each word consumes the head, so
    // startRunLength marks where its scan starts within the total; with lengths 300 and 700, the
    // second word reports from 30%.
    evaluateRunLength(expr, runLengths);
    
    //If no expression at all, match all documents
    if (expr.size()==0)
    {
      stack.push(evaluateGetAll());
    }
    else
    {
      for (int i=0; i<expr.size(); i++)
      {
        if (expr.get(i) instanceof byte[])
        {
          stack.push(evaluatePattern((byte[])expr.get(i),
                                     startRunLength,
                                     totalRunLength));
          startRunLength+=runLengths.remove(0).intValue();
        }
        else
        {
          char ch=((String)expr.get(i)).charAt(0);

          if (ch=='&')
          {
            MatchObject mo1=stack.pop();
            MatchObject mo2=stack.pop();
            mo1.andWith(mo2);
            stack.push(mo1);
          }
          else if (ch=='|')
          {
            MatchObject mo1=stack.pop();
            MatchObject mo2=stack.pop();
            mo1.orWith(mo2);
            stack.push(mo1);
          }
          else if (ch=='!')
          {
            MatchObject mo1=stack.pop();
            mo1.negate();
            stack.push(mo1);
          }
        }
      }
    }
    
    return stack.pop();
  }
  
  
  
  private int evaluateRunLength(Vector<Object> expr,
                                 Vector<Integer> runLengths)
  {
    // Sums the leaf byte ranges that every word's scan will cover. When runLengths is non-null, it
    // also records each range in token order.
    int total=0;
    
    for (int i=0; i<expr.size(); i++)
    {
      if (expr.get(i) instanceof byte[])
      {
        int runLength=getRunLength((byte[])expr.get(i));
        total+=runLength;
        
        if (runLengths!=null)
        {
          runLengths.add(new Integer(runLength));
        }
      }
    }
    
    return total;
  }
  
  
  
  //Evaluate the parse tree and return a MatchObject
  private MatchObject evaluate(Vector<Object> expr,
                           int startRunLength,
                           int totalRunLength,
                           int prio)
  {
    // This is the same stack machine, except that each word is looked up once per priority byte
    // from prio down to 1 and the results are ORed. One run length is consumed per lookup, in the
    // order the prio variant of evaluateRunLength recorded them.
    Stack<MatchObject> stack=new Stack<MatchObject>();
    
    Vector<Integer> runLengths=new Vector<Integer>();
    evaluateRunLength(expr, runLengths, prio);
    
    //If no expression at all, match all documents
    if (expr.size()==0)
    {
      stack.push(evaluateGetAll());
    }
    else
    {
      for (int i=0; i<expr.size(); i++)
      {
        if (expr.get(i) instanceof byte[])
        {
          MatchObject mo1=evaluatePattern(bytePrefix(prio, (byte[])expr.get(i)),
                                          startRunLength,
                                          totalRunLength);
          startRunLength+=runLengths.remove(0).intValue();
                                     
          for (int j=prio-1; j>0; j--)
          {
            MatchObject mo2=evaluatePattern(bytePrefix(j, (byte[])expr.get(i)),
                                     startRunLength,
                                     totalRunLength);
            startRunLength+=runLengths.remove(0).intValue();
            
            mo1.orWith(mo2);
          }                                     
          
          stack.push(mo1);
        }
        else
        {
          char ch=((String)expr.get(i)).charAt(0);

          if (ch=='&')
          {
            MatchObject mo1=stack.pop();
            MatchObject mo2=stack.pop();
            mo1.andWith(mo2);
            stack.push(mo1);
          }
          else if (ch=='|')
          {
            MatchObject mo1=stack.pop();
            MatchObject mo2=stack.pop();
            mo1.orWith(mo2);
            stack.push(mo1);
          }
          else if (ch=='!')
          {
            MatchObject mo1=stack.pop();
            mo1.negate();
            stack.push(mo1);
          }
        }
      }
    }
    
    return stack.pop();
  }
  
  
  
  private int evaluateRunLength(Vector<Object> expr,
                                 Vector<Integer> runLengths,
                                 int prio)
  {
    int total=0;
    
    for (int i=0; i<expr.size(); i++)
    {
      if (expr.get(i) instanceof byte[])
      {
        for (int j=prio; j>0; j--)
        {
          int runLength=getRunLength(bytePrefix(j, (byte[])expr.get(i)));
          total+=runLength;
          
          if (runLengths!=null)
          {
            runLengths.add(new Integer(runLength));
          }
        }
      }
    }
    
    return total;
  }
  
  
  
  private byte[] bytePrefix(int prefix, byte[] org)
  {
    // Builds a new array with the priority as its first byte, followed by the word: prio 2 and
    // "ab" give 2,'a','b'.
    byte[] res=new byte[org.length+1];
    res[0]=(byte)prefix;
    
    System.arraycopy(org, 0, res, 1, org.length);
    
    return res;
  }
  
  
  
  private MatchObject evaluateGetAll()
  {
    // Sets every document number from 0 to maxDoc-1.
    MatchObject mo=new MatchObject(maxDoc);
    for (int i=0; i<maxDoc; i++)
      mo.set(i);
    return mo;
  }
  
  
  
  /**
   * Scans every leaf entry between the pattern's begin and end stubs and sets the document of each
   * entry whose word fits the pattern. Only the literal bytes before the first wildcard narrow the
   * range, so "*x" scans the whole leaf level.
   */
  private MatchObject evaluatePattern(byte[] pattern, int runStart, int runTotal)
  {
    //Find new pattern start
    Position p1=find(getBeginStub(pattern));
    
    //Find new pattern end+1
    Position p2=find(getEndStub(pattern));
    
    //Spool through this area
    MatchObject mo=new MatchObject(maxDoc);
    
    boolean more=true;
    int dist=getDistance(p1, p2);
    int total=dist;
    
    while (dist>0)
    {
      //Read next sector if called for
      if (!more)
      {
        //Report progress
        int pc=(int)((runStart+total-dist)*100.0/runTotal);
        // Stopping returns the matches found so far.
        if (!main.continueThis(pc))
          return mo;
        
        p1.nextSector();
        // If the next stored sector already starts at or past the end stub's position, the range
        // is finished.
        if (getDistance(p1, p2)<=0)
          break;
      }
      
      //Match next word
      byte[] cand=p1.getWord();
      if (match(pattern, cand))
        mo.set(p1.getAddr());
      
      more=p1.next();
      dist=getDistance(p1, p2);
    }
    
    return mo;
  }
  
  
  
  //A variant of evaluatePattern for when an exact match is expected
  private int evaluatePatternOne(byte[] pattern)
  {
    //Find new pattern start
    Position p1=find(pattern);
    
    //Match word
    byte[] cand=p1.getWord();
    // Returns the address of the entry at or after the pattern if its word fits, otherwise -1.
    if (match(pattern, cand))
      return p1.getAddr();
    else
      return -1;
  }
  
  
  
  //Word matching algorithms
  
  //This one is the entry point
  private boolean match(byte[] pattern, byte[] cand)
  {
    return recMatch(pattern, cand, 0, 0);
  }
  
  
  
  /**
   * Matches pattern from pi against cand from ci: '?' is exactly one byte, '*' zero or more bytes,
   * '+' one or more, any other byte must be equal, and the whole candidate must be used up.
   * Wildcards try each possible split recursively. For example, "a+c" matches "abc" with + taking
   * "b", but not "ac", since + must take at least one byte.
   */
  private boolean recMatch(byte[] pattern, byte[] cand, int pi, int ci)
  {
    boolean result=true;
    
    int pl=pattern.length;
    int cl=cand.length;
    
    while (pi<pl)
    {
      if (pattern[pi]=='?')
      {
        //. single
        result=recMatch(pattern, cand, pi+1, ci+1);
        return result;
      }
      else if (pattern[pi]=='*')
      {
        //. wildcard
        for (; ci<=cl; ci++)
        {
          if (recMatch(pattern, cand, pi+1, ci))
            return result;
        }
        return false;
      }
      else if (pattern[pi]=='+')
      {
        //. length+1
        ci++;
      
        for (; ci<=cl; ci++)
        {
          if (recMatch(pattern, cand, pi+1, ci))
            return result;
        }
        return false;
      }
      else if (ci>=cl||cand[ci]!=pattern[pi])
      {
        //. regualar byte char
        result=false;
        return result;
      }
      
      pi++;
      ci++;
    }
    
    // The pattern is used up, so this succeeds only if the candidate is too: "ab" does not match
    // "abc".
    if (ci!=cl)
      result=false;
    
    return result;
  }
  
  
  
  //Returns the run length of the word (the distance between the left and right
  //stubs)
  private int getRunLength(byte[] pattern)
  {
    //Find new pattern start
    Position p1=find(getBeginStub(pattern));
    
    //Find new pattern end+1
    Position p2=find(getEndStub(pattern));
    
    // This measures the same range evaluatePattern scans, in bytes of leaf data, so progress
    // totals line up with the actual scanning.
    return getDistance(p1, p2);
  }
  
  
  
  //Find the left stub of the word
  private byte[] getBeginStub(byte[] pattern)
  {
    int i;
    // Takes the literal bytes up to the first *, ? or +. "ab*c" gives "ab", and "*c" gives an
    // empty stub, which sorts before every word.
    for (i=0; i<pattern.length; i++)
      if (-1!="*?+".indexOf(pattern[i]))
        break;
    byte[] b=new byte[i];
    for (i=0; i<b.length; i++)
      b[i]=pattern[i];
    
    return b;
  }
  
  
  
  //Find the right stub of the word and return the begin stub incremented
  private byte[] getEndStub(byte[] pattern)
  {
    int i;
    byte[] b;
    //Base the right stub on the left stub
    for (i=0; i<pattern.length; i++)
      if (-1!="*?+".indexOf(pattern[i]))
        break;
    
    // With no wildcard, byte 1 is appended, giving a key just above the exact word so that the
    // range holds it: "ab" gives a,b,1.
    if (i==pattern.length)
    {
      b=new byte[i+1];
      for (i=0; i<b.length-1; i++)
        b[i]=pattern[i];
      b[b.length-1]=1;
    }
    else if (i!=0)
    {
      b=new byte[i];
      for (i=0; i<b.length; i++)
        b[i]=pattern[i];
      b[b.length-1]++;
    }
    else
    {
      b=new byte[1];
      b[0]=(byte)255;
    }
    
    return b;
  }
  
  
  
  //TRUE is "prefix" is a prefix of "candidate"
  private boolean isPrefix(byte[] prefix, byte[] candidate)
  {
    boolean result=false;
    
    // An empty prefix is a prefix of any candidate.
    if (prefix.length<=candidate.length)
    {
      for (int i=0; i<prefix.length; i++)
        if (prefix[i]!=candidate[i])
          return result;
      
      return true;
    }
    
    return result;
  }
  
  
  
  /**
   * Returns documents grouped by total error count over all words. Level k holds documents that
   * appear for every word when each word i is taken k_i above its best count and the k_i sum to k.
   * Levels run from 0 up to 6 minus the sum of the best counts. A document appears only in its
   * lowest level, empty levels are dropped, and null means the progress callback stopped the scan.
   */
  private MatchObject[] evaluateApprox(byte[][] word)
  {
    //Stores matches for the individual words
    ApproxMatches[] matches=new ApproxMatches[word.length];
    
    //Current tolerance for each MatchObject[]
    int[] tols=new int[matches.length];
    
    boolean more=true;
    
    Vector<MatchObject> moArr=new Vector<MatchObject>();
    
    // An empty query yields no levels.
    if (word.length==0)
      return new MatchObject[0];
    
    //Allocate stores
    for (int i=0; i<word.length; i++)
    {
      matches[i]=new ApproxMatches();
    }
    
    //Loop through everything and collect for each possible tolerance level
    
    //Find new pattern start
    byte[] firstWord=new byte[0];
    // The range from the empty key to a single 0xFF byte spans the whole leaf level, so every
    // indexed word is scored.
    byte[] lastWord=new byte[1];
    lastWord[0]=(byte)0xFF;
    
    Position p1=find(firstWord);
    
    //Find new pattern end
    Position p2=find(lastWord);
    
    //Spool through this area
    int dist=getDistance(p1, p2);
    int total=dist;
    
    while (dist>0)
    {
      //Read next sector if called for
      if (!more)
      {
        // This percentage is based on this scan alone.
        int pc=(int)((total-dist)*100.0/total);
        if (!main.continueThis(pc))
          return null;
        
        p1.nextSector();
        
        if (getDistance(p1, p2)<=0)
        {
          break;
        }
      }
      
      //Match next word
      byte[] cand=p1.getWord();
      int docNr=p1.getAddr();
      for (int i=0; i<word.length; i++)
      {
        // Each word keeps its own count per entry; ApproxMatches.add drops counts above 5.
        int errCnt=approxMatch(word[i], cand, i==word.length-1);
        matches[i].add(docNr, errCnt);
      }
      
      more=p1.next();
      dist=getDistance(p1, p2);
    }
    
    //Find maximum tolerance
    int tol;
    int i;
    // maxTol is kept as a long: a word with no kept entries has bestMatch Integer.MAX_VALUE, and
    // subtracting it makes maxTol negative without overflow, so no level is built. For example,
    // best counts 0 and 1 give maxTol 6 and levels 0 to 5.
    long maxTol=7;
    for (i=0; i<matches.length; i++)
    {
      maxTol-=matches[i].bestMatch;
    }
    
    //Collect from each sub-tolerance-level
    for (tol=0; tol<maxTol; tol++)
    {
      // mo1 gathers every tols combination whose offsets add up to tol.
      MatchObject mo1=new MatchObject(this.maxDoc);
      for (i=0; i<tols.length; i++)
        tols[i]=0;
      
      boolean finished=false;
      while (!finished)
      {
      
        //Sum this tol-degree
        int sumTol=0;
        for (i=0; i<tols.length; i++)
          sumTol+=tols[i];
        
        if (sumTol==tol)
        {
          // getMatchObject returns a new object each time, so ANDing into it leaves the stored
          // matches untouched; a document survives only if every word has it at its chosen offset.
          MatchObject mo2=matches[0].getMatchObject(tols[0]);
          for (i=1; i<matches.length; i++)
            mo2.andWith(matches[i].getMatchObject(tols[i]));
          
          //Add this combination to the local tolerance level accumulator
          mo1.orWith(mo2);
        }
        
        // This is an odometer step over tols, with the last word changing fastest. Each slot runs
        // from 0 to worstMatch-bestMatch, then resets and carries left, and a carry out of slot 0
        // ends the enumeration. Ranges 0..1 and 0..2 give (0,0),(0,1),(0,2),(1,0),(1,1),(1,2).
        for (i=tols.length-1; i>=0; i--)
        {
          tols[i]++;
          if (tols[i]+matches[i].bestMatch<=matches[i].worstMatch)
          {
            break;
          }
          else
          {
            tols[i]=0;
            if (i==0)
            {
              finished=true;
            }
          }
        }
      }
      
      //Add current tolerance level to result
      if (mo1.size()>0)
        moArr.add(mo1);
    }
    
    //Prevent duplicates
    return compressMatchObjects(moArr, true);
  }
  
  
  
  private int approxMatch(byte[] target, byte[] cand, boolean last)
  {
    // Counts the edit steps needed to align target with cand. At a mismatch it prefers a swap of
    // two adjacent bytes, then skipping a target byte, then skipping a cand byte, and otherwise
    // counts a substitution, each costing one error; bytes left on either side at the end add one
    // each. "form" against "from" gives 1, and "hous" against "house" gives 1.
    int tl=target.length;
    int cl=cand.length;
    int errCnt=0;
    
    int ti, ci;
    ti=ci=0;
    
    while (ti<tl&&ci<cl)
    {
      if (target[ti]!=cand[ci])
      {
        if (ti<tl-1&&ci<cl-1&&target[ti]==cand[ci+1]&&target[ti+1]==cand[ci])
        {
          // For a swap, both bytes of the pair are skipped together with the increments below.
          ti++;
          ci++;
          errCnt++;
        }
        else if (ti<tl-1&&target[ti+1]==cand[ci])
        {
          // Target has an extra byte here.
          ti++;
          errCnt++;
        }
        else if (ci<cl-1&&target[ti]==cand[ci+1])
        {
          // Candidate has an extra byte here.
          ci++;
          errCnt++;
        }
        else
        {
          errCnt++;
        }
      }
      
      //Pretend lots of errors if the errCnt is too large to be of any interest
      if (errCnt>5)
      {
        // ApproxMatches.add drops anything above 5 anyway, so the exact count no longer matters.
        return errCnt;
      }
      
      ti++;
      ci++;
    }
    
    // Every unaligned trailing byte on either side counts as one error.
    errCnt+=tl-ti;
    errCnt+=cl-ci;
    
    return errCnt;
  }
  
  
  
  //Remove documents that are present in an earlier matchobject from the later
  //ones, and remove empty matchobjects if required
  private MatchObject[] compressMatchObjects(Vector<MatchObject> mos,
                                             boolean removeEmpty)
  {
    // Every object loses each document held by any earlier object, so a document stays only in its
    // first object; the objects are changed in place. For example, {1,2} followed by {2,3} becomes
    // {1,2} and {3}.
    int i;
    for (i=0; i<mos.size(); i++)
    {
      MatchObject mo1=mos.get(i);
      for (int j=i+1; j<mos.size(); j++)
      {
        MatchObject mo2=mos.get(j);
        mo2.andWithNot(mo1);
      }
    }
    
    if (removeEmpty)
    {
      i=0;
      // i advances only when nothing was removed, because removal shifts the next object into slot
      // i.
      while (i<mos.size())
        if (mos.get(i).size()==0)
        {
          mos.remove(i);
        }
        else
        {
          i++;
        }
    }
    
    //Flatten to array
    MatchObject[] mor=new MatchObject[mos.size()];
    for (i=0; i<mos.size(); i++)
      mor[i]=mos.get(i);
    
    return mor;
  }
  
  
  
  private int readCompInt(int offset)
  {
    // Reads four bytes big-endian, so 00 00 08 00 gives 2048.
    byte[] b=readCompBytes(offset, 4);
    int res=0;
    for (int i=0; i<4; i++)
    {
      res<<=8;
      res+=b[i]&0xFF;
    }
    
    return res;
  }
  
  
  
  private byte[] readCompBytes(int offset, int len)
  {
    // Every offset is relative to compBase.
    return database.getStore(this.compBase+offset, len);
  }
  
  
  
  
  /**
   * Holds candidate documents for one query word as pairs of document number and error count,
   * along with the lowest and highest count among kept pairs. bestMatch stays at Integer.MAX_VALUE
   * when nothing is kept.
   */
  public class ApproxMatches
  {
    public int bestMatch=Integer.MAX_VALUE;
    public int worstMatch=0;
    
    private Vector<int[]> matches=new Vector<int[]>();
    
    public ApproxMatches()
    {
    }
    
    public void add(int docNr, int errCnt)
    {
      if (errCnt<=5)
      {
        int[] match=new int[2];
        match[0]=docNr;
        match[1]=errCnt;
        
        matches.add(match);
        bestMatch=Math.min(errCnt, bestMatch);
        worstMatch=Math.max(errCnt, worstMatch);
        
        // Once there are more than 500 pairs, whole error levels are dropped from the worst level
        // down, but never the best level, so the list can stay above 500 if the best level alone
        // is that large.
        while (matches.size()>500&&worstMatch>bestMatch)
        {
          removeSome();
        }
      }
    }
    
    //Get all that match exactly "tolerance" above the best match
    public MatchObject getMatchObject(int tolerance)
    {
      MatchObject mo=new MatchObject(maxDoc);
      
      for (int i=0; i<matches.size(); i++)
      {
        int[] match=matches.get(i);
        // The count must equal bestMatch+tolerance exactly, not at most, so each tolerance selects
        // a single level.
        if (match[1]==bestMatch+tolerance)
          mo.set(match[0]);
      }
        
      return mo;
    }
    
    /**
     * Drops all pairs at the current worst count and then lowers worstMatch by one, even when no
     * pair has the new value, so repeated calls walk it down to bestMatch.
     */
    private void removeSome()
    {
      int i=0;
      while (i<matches.size())
      {
        if (matches.get(i)[1]==worstMatch)
          matches.remove(i);
        else
          i++;
      }
      worstMatch--;
    }
  }
  
  
  
  
  
  /**
   * Cursor over one 2048-byte sector: byte 0 is the level (0 for leaves), bytes 1-2 give a
   * big-endian end offset for entry data, and entries start at byte 3. Each entry header says how
   * many bytes to drop from the end of the previous entry and how many new bytes follow. A decoded
   * entry is a word followed by a 4-byte big-endian address, which is a document number in a leaf
   * and a child sector offset above it.
   */
  public class Position
  {
    /**
     * These are the header values of the entry at offset, set by getCompr.
     */
    private int delBytes, newBytes;
    
    /**
     * offset is the current entry's header position, length is the end of entry data, and addr is
     * the sector's offset from compBase.
     */
    public int level, length, offset, addr;
    
    public byte[] sector;
    
    /**
     * The fully decoded previous entry, which is the base for decoding the current one; it is
     * empty at the start of a sector.
     */
    private byte[] last;
    
    /**
     * Offset just past the current entry once it has been decoded.
     */
    private int newOff;
    
    Position(int addr)
    {
      this.addr=addr;
      sector=readCompBytes(addr, 2048);
      
      last=new byte[0];
      
      level=getInt(sector, 0);
      // Header bytes 0x01 0x2C give length 300.
      length=(getInt(sector, 1)<<8)+getInt(sector, 2);
      offset=3;
    }
    
    /**
     * Decodes the current entry without advancing and drops its trailing four address bytes.
     */
    public byte[] getWord()
    {
      byte[] b=getNext();
      byte[] w=new byte[b.length-4];
      for (int i=0; i<w.length; i++)
        w[i]=b[i];
      return w;
    }
    
    /**
     * Reads the last four bytes of the decoded current entry as a big-endian int, again without
     * advancing.
     */
    public int getAddr()
    {
      byte[] b=getNext();
      
      int res=0;
      for (int i=b.length-4; i<b.length; i++)
      {
        res<<=8;
        res+=getInt(b, i);
      }
      return res;
    }
    
    /**
     * Works like getAddr but on the entry that next last passed; it is meaningful only after at
     * least one call to next in this sector.
     */
    public int getLastAddr()
    {
      byte[] b=last;
      
      int res=0;
      for (int i=b.length-4; i<b.length; i++)
      {
        res<<=8;
        res+=getInt(b, i);
      }
      return res;
    }
    
    //True=no more sectors needed, false=jump to next sector before calling
    //getWord/getAddr
    public boolean next()
    {
      byte[] b=getNext();
      // The decoded entry becomes the base for the following one, so entries must be visited in
      // order.
      last=b;
      
      // getNext left newOff at the end of this entry.
      offset=newOff;
      
      return offset<length;
    }
    
    public void nextSector()
    {
      // Moves to the sector stored directly after this one; the leaf scans rely on the next leaf
      // in key order being there.
      addr+=2048;
      
      sector=readCompBytes(addr, 2048);
      
      last=new byte[0];
      
      level=getInt(sector, 0);
      length=(getInt(sector, 1)<<8)+getInt(sector, 2);
      offset=3;
    }
    
    
    /**
     * Rebuilds the current entry by keeping all but the last delBytes of last and appending
     * newBytes bytes from the sector, leaving newOff after them. If last has 8 bytes and the
     * header is 0x23 (drop 2, add 3), the result is 6+3 = 9 bytes.
     */
    private byte[] getNext()
    {
      getCompr();
      
      byte[] b=new byte[last.length-delBytes+newBytes];
      
      int i;
      for (i=0; i<last.length-delBytes; i++)
        b[i]=last[i];
      
      for (; i<b.length; i++)
        b[i]=sector[newOff++];
      
      return b;
    }
    
    private void getCompr()
    {
      // newOff restarts at the current entry, so repeated getWord and getAddr calls decode the
      // same entry.
      newOff=offset;
      
      int c=getInt(sector, newOff++);
      
      // A header 0xxxyyyy drops xxx (0-7) bytes and adds yyyy (0-15).
      if ((c&0x80)==0)
      {
        //one byte
        delBytes=c>>4;
        newBytes=c&0x0F;
      }
      else
      {
        if ((c&0x40)==0)
        {
          //two bytes
          delBytes=c&0x3F;
          // A header 10dddddd plus one byte drops up to 63 bytes and adds up to 255.
          newBytes=getInt(sector, newOff++);
        }
        else
        {
          //three bytes
          delBytes=((c>>3)&7)<<8;
          // A header 11dddnnn plus two bytes gives drop and add counts each built from three high
          // bits and one low byte, up to 2047.
          delBytes+=getInt(sector, newOff++);
          newBytes=(c&7)<<8;
          newBytes+=getInt(sector, newOff++);
        }
      }
    }
    
    private int getInt(byte[] b, int i)
    {
      // Unsigned byte value 0..255.
      return b[i]&0xFF;
    }
  }
}
