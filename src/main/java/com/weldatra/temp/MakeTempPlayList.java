/*
 * Generates simulated play-log rows. Each run makes up to three attempts, and each attempt picks a
 * random member whose temp timestamp is more than four minutes old. It pairs that member with a
 * random track from t_qmusic, inserts a t_playlog row marked played from the loopback address,
 * then sets the member's dt to now(). main repeats run without end, pausing between runs for the
 * number of seconds given as the first argument.
 */
package com.weldatra.temp;

import com.weldatra.db.ResourceManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MakeTempPlayList
{

    /**
     * Created again at the start of every run. Result sets are registered on it with
     * attachResource and released together by freeAllResources in run's finally block.
     */
    ResourceManager resMgmt;

    /** Default constructor. */
    public MakeTempPlayList()
    {
    }

    public void init()
    throws Exception
    {
    }

    public void run()
    throws Exception
    {
        try
        {
            // A failure here is only printed, and execution goes on to the query loop, whose
            // handler catches any error that follows.
            resMgmt = ResourceManager.newInstance("com.mysql.jdbc.Driver","jdbc:mysql://db.example/qboxsv?user=qboxsv&password=PASSWORD");
        }
        catch (Exception e)
        {
            System.out.println("ResourceManager.newInstance: " + e);
        }

        ResultSet           rs  = null;
        PreparedStatement   pstmt = null;

        // Declared outside the loop, so if t_qmusic returns no row, the track fields keep their
        // values from the previous iteration, or null on the first.
        String  memberid    =null;
        String  musicid     =null;
        String  songtitle   =null;
        String  artistid    =null;
        String  artistname  =null;

        // Gives at most three inserts per run. An iteration that finds no eligible member only
        // prints a message and moves on.
        int cnt = 3;
        try
        {
            while(cnt-- > 0) {
                System.out.println("=================select t_membertemp==============");
                // The four-minute cutoff on dt, together with resetting dt to now() after each
                // insert, keeps a member from being picked again within four minutes. "order by
                // rand() limit 1" takes one random eligible member.
                pstmt = resMgmt
                .prepareStatement(
                    " select memberid from t_membertemp "+
                    " where dt<date_sub(now(), interval 4 minute) " +
                    " order by rand() "+
                    " limit 1 "
                );

                rs = pstmt.executeQuery();
                resMgmt.attachResource(rs);

                if ( rs.next() ){
                    memberid    = rs.getString(1);

                    System.out.println("=================select t_qmusic==============");
                    // The track is chosen at random from the whole table, independent of the
                    // chosen member.
                    pstmt = resMgmt
                    .prepareStatement(
                        " select musicid,songtitle,artistid, artistname from t_qmusic "+
                        " order by rand() "+
                        " limit 1 "
                    );

                    rs = pstmt.executeQuery();
                    resMgmt.attachResource(rs);

                    if ( rs.next() ){
                        musicid     = rs.getString(1);
                        songtitle   = rs.getString(2);
                        artistid    = rs.getString(3);
                        artistname  = rs.getString(4);
                    }

                    System.out.println("memberid:   " +memberid);
                    System.out.println("musicid:    " +musicid);
                    System.out.println("songtitle:  " +songtitle);
                    System.out.println("artistid:   " +artistid);
                    System.out.println("artistname: " +artistname);

                    System.out.println("=================insert t_playlog==============");
                    // Binds follow the column list: songtitle, artistname, memberID, musicID,
                    // artistID. dt is now(), and playHH is the current hour 0–23 from MySQL's %k
                    // format.
                    pstmt = resMgmt
                    .prepareStatement(" insert into t_playlog (dt,songtitle,artistname,ipaddr,memberID,musicID,artistID,playState,playHH) "+
                        " values (now(),?,?,'127.0.0.1',?,?,?,'Y',DATE_FORMAT(now(), '%k')); "
                    );
                    pstmt.setString(1, songtitle);
                    pstmt.setString(2, artistname);
                    pstmt.setString(3, memberid);
                    pstmt.setString(4, musicid);
                    pstmt.setString(5, artistid);
                    pstmt.executeUpdate();

                    System.out.println("=================update t_membertemp==============");
                    // Refreshing dt removes this member from the eligible pool for the next four
                    // minutes.
                    pstmt = resMgmt
                    .prepareStatement("update t_membertemp set dt=now() where memberid =?");
                    pstmt.setString(1, memberid);
                    pstmt.executeUpdate();

                }
                else {
                    System.out.println("no memberid");
                }
            }
        }
        catch (Exception ee)
        {
            // Any SQL error ends the remaining iterations of this run. The next call from main
            // builds a new manager and tries again.
            System.out.println(ee);
        }
		finally {
			try {
				if (resMgmt != null){
					// Releases everything attached during this run, and errors raised while
					// freeing are ignored.
					resMgmt.freeAllResources();
				}
			} catch (Exception e) {}
        }
    }

    public static void main (String args[])
    throws Exception
    {
        // args[0] is the pause in seconds, so 30 gives 30000 ms. A missing or non-numeric argument
        // throws before the first run.
        int sleepTime=1000 * Integer.parseInt(args[0]);

        MakeTempPlayList play = new MakeTempPlayList();

        // Loops until the process is stopped. run catches its own query errors, so the loop keeps
        // going.
        while(true) {
            System.out.println("=================start loop==============");
            play.run();
            System.out.println("=================end   loop==============");
            Thread.sleep(sleepTime);
        }
    }   // main

}
