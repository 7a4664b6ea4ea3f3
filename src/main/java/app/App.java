package app;

import v.Vphob;
import v.Vfont;
import v.View3d;
import v.Viewport;
import v.Vilib;
import v.Vmenu;
import v.Vshadow;
import v.Vsprite;
import v.Vtext;

public class App extends Viewport
{
    static public String APPTITLE;
    static final boolean FPS      = false;
    static final int     FRAMETIME= 16;
    static final int     MAGIC    = 15;
    static final int     MENUCOLORBG =0xC0008080;
    static final int     SCROLL   = 1<<18;
    static final int     STATE_MENU=0,
                         STATE_VBALL=1;
    static final int     PREFS_N    =30,
                         PREFS_PIN  =6,
                         PREFS_KEY  =8,
                         PREFS_FLAGS=4,
                         PREFS_SCORE=2,
                         PREFS_SERVE=0,
                         PREFS_TOP  =10,
                         TOPN       =5;

    static final int     WAVE0     =19,
                         WAVEN     =46,
                         YTOP      =114,
                         YCENTER   =170;

    boolean              m_applet;
    Vphob                m_ball;
    View3d               m_v3d;
    Player               m_player,
                         m_opponent;
    Vshadow              m_ballShadow;
    byte[]               m_prefs;
    Vtext                m_scorevFar,
                         m_scorevNear;
    int                  m_preload,
                         m_preload2,
                         m_height2,
                         m_scoreFar,
                         m_scoreNear,
                         m_serve,
                         m_state,
                         m_up,
                         m_width2;
    Vilib                m_lib;
    Vsprite              m_korea;
    Vmenu                m_menu;
    String               m_host="www.carrier.example ";
    boolean              m_slow,
                         m_tilt,
                         m_trackwheel;

    public App()
    {
        APPTITLE="Beach Volleyball";
    }

    void about()
    {
        Vsprite window=new Vsprite();
        window.setColor(MENUCOLORBG);
        window.addCenterBs("Beach Volleyball Lite 1.0.9");
        window.addCenterBs("+2 points wins");
        window.addCenterBs("Buy full version online");
        window.addCenterBs("Copyright 2017");
        window.addCenterBs("Examplesoft");
        window.addCenterBs("All rights reserved");
        addCenter(window);

        for(;isRunning() && keyGet()=='\0' && m_width==m_width2 && m_height==m_height2;)
        {
            render();
            waitMs(FRAMETIME);
        }
        window.off();
        window.removeAll();
    }

    void ballMove(Vphob ball,int dt)
    {
        boolean   b;
        b=(ball.m_velocity.m_y<0);
        ball.step(dt);
        int yb=ball.m_wy;
        int zb=ball.m_wz;
        ball.setZ(zb);
        m_ballShadow.shadow(ball);
        int a=ball.m_position.m_x+ball.m_position.m_y+ball.m_position.m_z;
        a=((a>>MAGIC)&7)+11;
        ball.setImage(a);
        if(b && ball.m_velocity.m_y>0)        //bounce
        {
            m_opponent.m_bounce=true;
            m_player.m_bounce=true;
            if(ball.m_velocity.m_y>229376 && ball.m_wz>(-2784720) && ball.m_wz<(-818640))
                sound("bounce");
        }
        if(gameOver()) return;
        int scoreWin=2;
        boolean grounded=(yb<2730 && ball.m_velocity.magnitudeApprox()<16380);
        if(!m_opponent.serving() && (zb<-3112400 || (grounded && zb<-1801680)))
        {
            m_scoreFar++;
            m_scorevFar.setNumber(m_scoreFar);
            m_opponent.m_scoredif=(m_scoreFar-m_scoreNear);
            m_player.m_scoredif=(m_scoreNear-m_scoreFar);

            if(m_scoreFar>=scoreWin && (0==scoreWin || (m_scoreFar-m_scoreNear)>=2 || m_scoreFar>=99))
            {
                 sound("music14");
                 m_player.lose();
            }
            else
            {
                m_serve=1;
                m_opponent.serve();
                sound("whistle");
                if(!m_player.m_robot) prefSave();
            }
        }
        else if(!m_player.serving() && (zb>-490960 || (grounded && zb>-1801680)))
        {
            m_serve=0;
            m_player.serve();
            if(zb!=Integer.MAX_VALUE)
            {
                m_scoreNear++;
                m_scorevNear.setNumber(m_scoreNear);

                m_opponent.m_scoredif=(m_scoreFar-m_scoreNear);
                m_player.m_scoredif=(m_scoreNear-m_scoreFar);
                if(m_scoreNear>=scoreWin && (0==scoreWin || (m_scoreNear-m_scoreFar)>=2 || m_scoreNear>=99))
                {
                    sound("music_21");
                    m_ball.m_wx=Integer.MAX_VALUE;
                    m_ballShadow.shadow(m_ball);
                    m_player.win();
                }
                else
                {
                    sound("score");
                    if(!m_player.m_robot) prefSave();
                }
            }
        }
    }

    void beachInit()
    {
        m_lib.preload(11,18);
        m_lib.preload(133,164);
        m_v3d=new Beach();
        m_v3d.setImage(m_lib,WAVE0);
        m_v3d.setWidthHeight(m_width,m_height);
        m_lib.preload(WAVE0,WAVEN+1);
        m_v3d.setOrigin(m_width>>1,m_height-YCENTER);
        m_v3d.setFovDiv2Tan(9671,320);
        m_v3d.setTilt(728);
        m_v3d.setWxyz(0,286650,-3057600);
        //
        m_scorevFar=new Vtext();
        m_scorevFar.setFieldWidth(3);
        m_scorevFar.setXyi(2,2);
        m_scorevNear=new Vtext();
        m_scorevNear.setFieldWidth(3);
        m_scorevNear.setXyi(2,Vtext.getFontDefault().getHeight()+4);
        Vsprite post1=new Vsprite();
        post1.setImage(m_lib,10);
        post1.setScale(458752/post1.getHeight());
        post1.setWxyz(-245760,0,-1801680);
        post1.setZ(-1801680);
        m_v3d.add(post1);
        Vsprite post2=new Vsprite();
        post2.setImage(m_lib,10);
        post2.setScale(458752/post2.getHeight());
        post2.setWxyz(245760,0,-1801680);
        post2.setZ(-1801680);
        m_v3d.add(post2);
        Vsprite back=new Vsprite();
        back.setImage(m_lib,WAVEN+1);
        back.setScale(491520/back.getWidth());
        back.setWxyz(0,196608,-1801680);
        back.setZ(-1801680);
        m_v3d.add(back);

        Vsprite s=new Vsprite();
        s.setImage(m_lib,9);
        s.setWxyz(0,917504,-490960);
        s.setZ(-490960);
        s.setScaleMax(1<<MAGIC);
        m_v3d.add(s);
        //
        m_ball=new Vphob();
        m_ball.m_gravity=0;
        s=m_ball;
        s.setImage(m_lib,11);
        s.setScale(27300/s.getHeight());
        s.setWxyz(0,0,-2293200);
        s.setZ(-2293200);
        m_v3d.addTail(s);
        //
        m_ballShadow=new Vshadow();
        m_ballShadow.shadow(m_ball);
        m_v3d.add(m_ballShadow);
        //
        m_opponent=new Player(m_v3d,m_lib,133,180180,
            0,0,-1310160,m_ball,!m_slow);
        m_opponent.m_robot=true;
        m_player= new Player(  m_v3d,m_lib,49,180180,
            0,0,-2293200,m_ball,!m_slow);
        m_player.m_op=m_opponent;
        m_opponent.m_op=m_player;
        m_player.m_level=0;
        m_player.m_robot=false;
    }

    boolean eval()
    {
        String pin=m_display.getPin();
        int n, i;
        for(n=pin.length();n>10;n--)
        {
            StringBuffer sb=new StringBuffer(pin);
            sb.deleteCharAt(5);
            pin=sb.toString();
        }
        int code=0;
        for(i=0;i<pin.length();i++)
        {
            int c=((int)pin.charAt(i)&255);
            code+=(c<<i)+MAGIC;
        }
        code&=65535;
        int i0=prefRead(PREFS_KEY);
        boolean b=(code != i0);
        return b;
    }

    int evalHash(int n)
    {
        int h=(n<<5) & 65535;
        h|=(n>>11) & 31;
        return h;
    }

    void fadeIn(Vsprite s)
    {
        int alpha=2048;
        for(waitMs(0); alpha<32768 && isRunningP(); alpha+=(m_tlast<<6))
        {
            s.setAlpha(alpha);
            render();
            waitMs(FRAMETIME);
        }
        s.setAlpha(32768);
    }

    void fadeOut(Vsprite s)
    {
        int alpha=s.getAlpha()-2048;
        for(waitMs(0); alpha>0 && isRunningP(); alpha-=(m_tlast<<6))
        {
            s.setAlpha(alpha);
            render();
            waitMs(FRAMETIME);
        }
        s.setAlpha(0);
        render();
    }

    boolean gameOver()
    {
        int state=m_player.m_state;
        return ((m_scoreNear>0 || m_scoreFar>0) &&
                (state==Player.STATE_WIN || state==Player.STATE_LOSE));
    }

    //gethelp
    void help()
    {
        m_dragy=0;
        Vtext pt=new Vtext();
        pt.setColor(MENUCOLORBG);
        int w=280;
        if(w>m_width) w=m_width-12;
        pt.setWidthHeight(w,0);
        pt.setFile(m_display,"help.txt");
        w+=12;
        pt.setWidthHeight(w,pt.getHeight());
        addCenter(pt);
        int       xs=(pt.getX()>>MAGIC)+w-12,
                  y=6;
        Vsprite   button=new Vsprite();
        button.setImage(m_lib,4);
        button.setXyi(xs,y);
        add(button);
        Vsprite   up=new Vsprite();
        up.setImage(m_lib,2);
        up.setXyi(xs,64);
        Vsprite   down=new Vsprite();
        down.setImage(m_lib,3);
        down.setXyi(xs,m_height-10);
        int       yadjust=24,
                  x=(m_width-w)<<(MAGIC-1);
        int       y2=0,
                  h=(m_height/Vtext.getFontDefault().getHeight()-1)*Vtext.getFontDefault().getHeight();
        h<<=MAGIC;
        pt.setXy(x,y2);
        for(;isRunning() && m_width==m_width2 && m_height==m_height2;)
        {
            if(y2<0){ if(!up.isLinked()) add(up); }
            else     up.off();
            int h2=(y2>>MAGIC)+pt.getHeight();
            if(h2>m_height){ if(!down.isLinked()) add(down); }
            else     down.off();
            render();
            waitMs(FRAMETIME);
            char c=keyGet();
            if(m_mousex!=0)
            {
                if(c=='\u0005')
                {
                    boolean b=(m_mousex>(xs-24) && m_mousex<(xs+32));
                    if(b && up.isLinked() &&
                            m_mousey>=up.m_sy0 && m_mousey<up.m_sy1+yadjust) c='\u0003';
                    else if(b && down.isLinked() &&
                            m_mousey>down.m_sy0-yadjust&& m_mousey<down.m_sy1+yadjust) c='\u0004';
                    // a tap on the close button keeps the key and leaves help
                    else if(!b || m_mousey<=button.m_sy0-6 || m_mousey>=button.m_sy1+yadjust) c='\0';
                }
                m_mousex=0;
                if(c!='\0') m_dragy=0;
            }
            if(c=='2' || c=='\u0003')
            {
                if(y2<0)
                {
                    y2+=h;
                    if(y2>0) y2=0;
                }
                pt.setXy(x,y2);
            }
            else if(c=='8' || c=='\u0004')
            {
                if(h2>m_height) y2-=h;
                pt.setXy(x,y2);
            }
            else
            {
                if(m_dragy!=0)
                {
                    y2+=(m_dragy<<MAGIC);
                    int lim=(m_height-pt.getHeight())<<MAGIC;
                    if(y2>0) y2=0;
                    else if(y2<lim) y2=lim;
                    pt.setXy(x,y2);
                    m_dragx=0;
                    m_dragy=0;
                    continue;
                }
                if(c!='\0') break;
            }
        }
        remove(pt);
        button.off();
        up.off();
        down.off();
    }

    void initOnce()
    {
        m_lib=new Vilib(m_display,"app",0);
        titleInit();
        render();
        m_korea=new Vsprite();
        Vsprite.m_inset=2;
        Vtext.setTextColorDefault(0xFFFFFFFF);
        Vfont font=new Vfont();
        String s=null;
        if(m_width> 176) s="f16.bin";
        else             s="f10.bin";
        if(!font.open(m_display,s)) error(s);
        Vtext.setFontDefault(font);
        Vmenu.setColorDefault(MENUCOLORBG);
        beachInit();
        m_soundOff=!m_display.isAudioSupported();
        if(("applet").equals(m_display.getPlatform())) m_applet=true;
        m_prefs=new byte[PREFS_N];
        if(m_display.prefsRead("beachvball",m_prefs))
        {
            int i0=prefRead(PREFS_FLAGS);
            m_soundOff=((i0&1)!=0);
            if((i0&2)!=0)
                m_player.m_anim0=91;
            else
                m_player.m_anim0=49;
            m_player.m_robot=((i0&4)!=0);
            m_player.m_manual=((i0&8)!=0);
            m_tilt=((i0&16)!=0);
            i0>>=8;
            m_opponent.m_level=(i0&3);
            m_player.m_level=m_opponent.m_level;
            i0=prefRead(PREFS_SCORE);
            m_scoreFar=(i0&255);
            m_scoreNear=(i0>>8);
            m_serve=prefRead(PREFS_SERVE);
        }
        if(prefRead(PREFS_PIN)==0)
        {
            int pin=0;
            String s2=m_display.getPin();
            if(s2.length()!=0)
            {
                int n=s2.length();
                for(int i=0;i<n;i++)
                {
                    int c=(s2.charAt(i)) ^ 15;
                    pin+=(c<<i);
                }
            }
            else pin=m_display.time();
            prefWrite(PREFS_PIN,pin);
            prefSave();
        }
        if(Vmenu.m_mouse)
        {
            m_menu=new Vmenu();
            m_menu.m_lib=m_lib;
            m_menu.m_color=0;
            m_menu.addTouch(57,5);
            m_menu.setXyi(m_width-m_menu.m_width-2,2);
        }

    }

    boolean isRunningP()
    {
        if(m_preload<m_preload2){ m_lib.preload(m_preload,m_preload); m_preload++; }
        return isRunning();
    }

    void mcenter(Vtext pt,String s)
    {
        pt.setText(s);
        if(Vmenu.m_mouse)
        {
            Vsprite parent=pt.m_parent;
            if(parent!=null)
            {
                parent=parent.m_child;
                if(parent!=null) pt.setXyi((parent.m_width-pt.m_width)>>1,pt.m_sy>>MAGIC);
            }
        }
    }

    void mend(Vmenu menu)
    {
        if(Vmenu.m_mouse)
        {
            Vsprite selected;
            selected=menu.getSelected();
            Vsprite item=menu.m_child,
                    next;
            menu.m_child=null;
            menu.m_color=0;
            int image2=6,
                w=menu.m_width;
            if(w>60) image2=7;
            int h=m_height;
            if(h>m_width) h=m_width;
            h-=60;
            int hscale=(h<<MAGIC)/menu.m_height;
            if(hscale>131072) hscale=131072;
            for(;item!=null;item=next)
            {
                next=item.m_sibling;
                Vsprite branch=new Vsprite();
                branch.m_id=item.m_id;
                menu.addTail(branch);
                if(item==selected)
                {
                    menu.m_selected=branch;
                    selected=null;
                }
                Vsprite button=new Vsprite();
                button.setImage(m_lib,image2);
                w=button.m_width;
                menu.m_width=button.m_width;
                branch.m_width=w;
                int h2=fmul(hscale,item.m_sy)>>MAGIC;
                branch.m_height=button.m_height;
                branch.setXyi(0,h2);
                h2+=button.m_height;
                menu.m_height=h2;
                int image=item.m_libi,
                    yadjust=0;
                Vsprite sprite=item;
                if(image!=-1)
                {
                    // picture items are rebuilt as a fresh sprite of the same image
                    int alpha=item.m_alpha;
                    item.m_parent=null;
                    sprite=new Vsprite();
                    sprite.m_id=item.m_id;
                    sprite.setImage(m_lib,image);
                    sprite.m_alpha=alpha;
                }
                else yadjust=-1;
                sprite.setXyi((w-sprite.m_width)>>1,((button.m_height-sprite.m_height+1)>>1)+yadjust);
                button.setZ(1);
                branch.add(button);

                sprite.m_parent=null;
                branch.add(sprite);
            }
        }
    }

    //menu
    void menu()
    {
        if(m_menu!=null) m_menu.off();
        preload();
        Vmenu list=new Vmenu();
        Vtext ps;
        list.add("New Game");
        list.select('N');
        boolean b1=true;
        if(!gameOver() &&
                (m_scoreNear>0 || m_scoreFar>0 ||
                m_v3d.isLinked()))
        {
            b1=false;
            list.add("Resume");
            list.select('R');
        }
        if(m_soundOff) list.add("Sound: Off");
        else           list.add("Sound: On");
        list.add("Help");
        list.add("About");
        list.add("Exit");
        mend(list);
        boolean ingame=m_v3d.isLinked();
        addCenter(list);
        fadeIn(list);
        m_display.ads(true);
        for(;isRunningP();)
        {
            if(screenResize())
            {
                list.off();
                if(!ingame)
                {
                    removeAll();
                    titleInit();
                }
                addCenter(list);
            }
            char c0=menuKey(list,keyGet());
            // the back key resumes a running game
            if(c0=='\u0006' && !b1) c0='R';
            if(c0=='\u0007' || c0=='E')
            {
                m_stop=true;
                list.off();
                list.removeAllStar();
                return;
            }
            else if(c0=='A')
            {
                list.off();
                about();
                add(list);
            }
            else if(c0=='H')
            {
                m_display.ads(false);
                list.off();
                help();
                addCenter(list);
                m_display.ads(true);
            }
            else if(c0=='N' || c0=='R')
            {
                if(c0=='N')
                {
                    m_ball.setWxyz(0,0,Integer.MAX_VALUE);
                    m_ball.m_velocity.set(0,0,0);
                    m_ball.m_gravity=0;
                    m_serve=0;
                    m_scoreFar=0;
                    m_scoreNear=0;
                }
                m_scorevFar.setNumber(m_scoreFar);
                m_scorevNear.setNumber(m_scoreNear);
                m_opponent.m_scoredif=(m_scoreFar-m_scoreNear);
                m_player.m_scoredif=(m_scoreNear-m_scoreFar);
                m_state=STATE_VBALL;
                fadeOut(list);
                list.off();
                list.removeAllStar();
                if(c0=='N')
                {
                    settings();
                }
                else if(!ingame)
                {
                    redraw(0,0,m_width,m_height);
                    removeAll();
                    m_lib.deletePicture(0);
                    m_lib.deletePicture(1);
                    addCenter(m_v3d);
                    add(m_scorevFar);
                    add(m_scorevNear);
                    m_ball.setWxyz(Integer.MAX_VALUE,0,-1801680);
                    m_ballShadow.shadow(m_ball);
                    if(m_serve==0)
                    {
                        m_player.serve();
                        m_opponent.state(Player.STATE_STILL);
                    }
                    else
                    {
                        m_player.state(Player.STATE_STILL);
                        m_opponent.serve();
                    }
                    // finish preloading
                    for(;m_preload<m_preload2 && isRunningP();) {}
                }
                if(m_menu!=null) add(m_menu);
                m_display.ads(false);
                return;
            }
            else if(c0=='S')
            {
                m_soundOff=!m_soundOff;
                ps=list.getSelectedText();
                if(m_soundOff) ps.setText("Sound: Off");
                else           ps.setText("Sound: On");
            }
            else if(c0=='U')
            {
                list.off();
                list.removeAllStar();
                unlock();
                return;
            }
            render();
            waitMs(FRAMETIME);
        }
        list.off();
        list.removeAllStar();
    }

    char menuKey(Vmenu menu,char c)
    {
        char c0=menu.key(c,m_mousex,m_mousey);
        if(m_mousex!=0 || m_mousey!=0)
        {
            m_mousex=0;
            m_mousey=0;
            render();
        }
        m_wheelx=0;
        m_wheely=0;
        return c0;
    }

    int prefRead(int i)
    {
        return (m_prefs[i]&255) + ((m_prefs[i+1]&255)<<8);
    }

    void prefSave()
    {
        int i=0;
        if(m_soundOff) i|=1;
        if(m_player.m_anim0!=49) i|=2;
        if(m_player.m_robot) i|=4;
        if(m_player.m_manual) i|=8;
        if(m_tilt) i|=16;
        i|=(m_opponent.m_level<<8);
        prefWrite(PREFS_SERVE,m_serve);
        int score=(m_scoreNear<<8)|m_scoreFar;
        prefWrite(PREFS_SCORE,score);
        prefWrite(PREFS_FLAGS,i);
        m_display.prefsWrite("beachvball",m_prefs);
    }

    void prefWrite(int i,int i0)
    {
        m_prefs[i]=(byte)i0;
        m_prefs[i+1]=(byte)(i0>>8);
    }

    void preload()
    {
        if(m_player.m_anim0==49)
        {
            if(m_preload2!=80)
            {
                m_lib.unload(91,131);
                m_preload=49;m_preload2=80;
            }
        }
        else if(m_preload2!=122)
        {
            m_lib.unload(49,89);
            m_preload=91;m_preload2=122;
        }
    }

    void unlock()
    {
    }

    //main
    @Override
    public void run()
    {
        initOnce();
        int wavei=WAVE0,
            wavet=10*100,
            waveskip=0;
        for(;isRunning();)
        {
            screenResize();
            if(m_state==STATE_MENU)
            {
                menu();
            }
            else if(m_state==STATE_VBALL)
            {
                int  dt=m_tlast;
                if(dt<0 || dt>100) dt=100;
                wavet+=dt;
                boolean   bigskip=(wavet>83);
                if(bigskip)
                {
                    wavet=0;
                    int     waveskip2=waveskip-1;
                    if(waveskip<0)
                    {
                        if(++wavei==34 && fran()<16384) soundBkg("waves");
                        if(wavei>WAVEN)
                        {
                            wavei=WAVEN-1;
                            waveskip=franRange(4,16);
                        }
                        else waveskip=waveskip2;
                        m_v3d.setImage(m_lib,wavei);
                    }
                    else
                    {
                        if((waveskip2&1)==0)
                        {
                            if(++wavei>WAVEN) wavei=WAVEN-1;
                            m_v3d.setImage(m_lib,wavei);
                        }
                        if(waveskip2<0) wavei=WAVE0-1;
                        waveskip=waveskip2;
                    }
                }
                dt<<=5;
                char i=keyGet();
                if(i=='\u0006' || i=='9' ||
                    i=='\b' || i=='\u0007')
                {
                    m_state=STATE_MENU;
                }
                boolean b=
                    (keyPress(i,'\u0005')
                    || keyPress(i,'\n')
                    || keyPress(i,' ')
                    || keyPress(i,'5')
                    || keyPress(i,'0'));
                int dx=0,
                    dy=0;
                if(keyPress(i,'\u0001'))         dx=-1;
                else if(keyPress(i,'\u0002'))  dx=1;
                else if(keyPress(i,'4')) dx=-1;
                else if(keyPress(i,'6')) dx=1;
                if(keyPress(i,'\u0003') || keyPress(i,'2')) dy=-1;
                else if(keyPress(i,'\u0004') || keyPress(i,'8')) dy=1;

                if(Vmenu.m_mouse)
                {
                    if(m_mousex==0)
                    {
                        m_up=0;
                        if(m_dragx<0) dx--;
                        else if(m_dragx>0){ dx++; }
                        if(m_dragy<0) dy--;
                        else if(m_dragy>0) dy++;
                    }
                    else if(keyDown('\u0005'))
                    {
                        if(m_player.m_wy<(1365<<1)) m_mousex+=m_dragx;
                        if(fabs(m_dragy)>fabs(m_dragx)) m_up+=m_dragy;
                        else m_up++;
                        if(m_up>0) m_up=0;
                        b=(m_up<=-2);
                    }
                    else
                    {
                        m_up=0;
                    }
                    m_dragx=0;
                    m_dragy=0;
                }
                if(m_mousex!=0 || m_mousey!=0)
                {
                    if(m_menu!=null && m_menu.pick(m_mousex,m_mousey))
                    {
                        m_state=STATE_MENU;
                        m_mousex=0;
                        m_mousey=0;
                    }
                    int mousex2=(m_player.m_sx>>MAGIC)-8;
                    if(m_mousex<mousex2 && m_player.m_dx!=1 && m_player.m_wx>-245760)
                    {
                        dx=-1;
                        if(m_player.serving() && !keyDown('\u0005'))
                            m_mousex=0;
                    }
                    else if(m_mousex>mousex2+16 && m_player.m_dx!=-1 && m_player.m_wx<245760)
                    {
                        dx=1;
                        if(m_player.serving() && !keyDown('\u0005'))
                            m_mousex=0;
                    }
                    else
                    {
                        dx=0;
                        if(!keyDown('\u0005'))
                        {
                            m_mousex=0;
                            if(m_player.m_state!=Player.STATE_RETURN)
                            {
                                int vz=m_ball.m_velocity.m_z,
                                    z=m_player.m_wz;
                                b=((vz<0 && z<-1801680) || (vz>0 && z>-1801680));
                            }
                        }
                    }
                    m_player.m_dx=dx;
                    m_mousey=0;
                }
                if(m_wheelx!=0)
                {
                    dx=dx+m_wheelx;
                    m_wheelx=0;
                }
                if(m_wheely!=0)
                {
                    dy=dy+m_wheely;
                    m_wheely=0;
                }

                ballMove(m_ball,dt);
                m_player.m_accx=0;

                m_player.step(dt,b,dx,dy);
                m_opponent.step(dt,false,0,0);
                if(gameOver() && m_player.m_t>65536)
                {
                    about();
                    if(!m_player.m_robot)
                    {
                        topInsert();
                        topShow();
                    }
                    m_state=STATE_MENU;
                }

                //camera calc pos
                if(bigskip)
                {
                    if(m_player.m_sx0<0)
                    {
                        dx=m_player.m_sx0<<MAGIC;
                    }
                    else if(m_player.m_sx1>m_width)
                    {
                        dx=(m_player.m_sx1-m_width)<<MAGIC;
                    }
                    else if(m_player.m_sx0>2<<4 && m_player.m_sx1<m_width-(2<<4))
                    {
                        dx=(m_v3d.m_xorigin)-(m_width<<(MAGIC-1));
                    }
                    if(dx<-SCROLL) dx=-SCROLL;
                    else if(dx>SCROLL) dx=SCROLL;
                    m_v3d.m_xorigin-=dx;
                }

                int   y=m_v3d.m_yorigin>>MAGIC;
                dy=0;
                if(!gameOver())
                {
                    if(y<YTOP)
                    {
                        dy=YTOP-y;
                        if(dy>4) dy=4;
                    }
                }
                else
                {
                    dy=m_height-YCENTER-y;
                    if(dy<-4) dy=-4;
                }
                m_v3d.m_yorigin+=(dy<<MAGIC);
            }
            render();
            waitMs(FRAMETIME);
        }
        if(gameOver() || eval())
        {
            m_scoreNear=0;
            m_scoreFar=0;
            m_serve=0;
        }
        prefSave();
        removeAll();
        m_v3d.removeAll();
        m_lib.unload(0,164);
        m_lib.close();
        Vtext.setFontDefault(null);
        m_display.exit();
    }

    private final boolean screenResize()
    {
        boolean b=false;
        for(;;)
        {
            if(m_width!=m_width2 || m_height!=m_height2)
            {
                b=true;
                super.setWidthHeight(m_width2,m_height2);
                m_v3d.setWidthHeight(m_width2,m_height2);
                m_v3d.setOrigin(m_width>>1,m_height-YCENTER);
                if(m_menu!=null) m_menu.setXyi(m_width-m_menu.m_width-2,2);
            }
            if(!m_pause || !isRunning()) break; //loop while paused
            render();
            waitMs(FRAMETIME);
        }
        return b;
    }

    //settings
    void settings()
    {
        preload();
        int       level=m_opponent.m_level;
        Vmenu     list=new Vmenu();
        list.add("Start Game");
        Vtext     ps;
        ps=list.add("Level: Medium");
        if(level==0) ps.setText("Level: Easy");
        else if(level>=2) ps.setText("Level: Hard");
        ps=list.add("Player: Female");
        if(m_player.m_anim0!=49) ps.setText("Player: Male");
        if(m_tilt)   ps=list.add("Mode: Tilt");
        else ps=list.add("Mode: Auto hit");
        if(m_player.m_robot) ps.setText("Mode: Demo  ");
        else if(m_player.m_manual) ps.setText("Mode: Manual ");
        list.add("Back");
        mend(list);
        addCenter(list);
        boolean ingame=m_v3d.isLinked();
        fadeIn(list);
        for(;isRunningP();)
        {
            if(screenResize())
            {
                list.off();
                if(!ingame)
                {
                    removeAll();
                    titleInit();
                }
                addCenter(list);
            }
            char i=menuKey(list,keyGet());
            ps=list.getSelectedText();
            if(i=='\u0006' || i=='\u0007' || i=='B')
            {
                m_state=STATE_MENU;
                list.off();
                list.removeAllStar();
                return;
            }
            if(i=='L')
            {
                switch(level)
                {
                case 0: level++; mcenter(ps,"Level: Medium");
                    break;
                case 1: level++; mcenter(ps,"Level: Hard");
                    break;
                case 2:
                    level=0; mcenter(ps,"Level: Easy");
                    break;
                }
                m_player.m_level=level;
                m_opponent.m_level=level;
            }
            else if(i=='M')
            {
                if(!m_player.m_manual)
                {
                    m_tilt=false;
                    m_player.m_manual=true;
                    mcenter(ps,"Mode: Manual");
                }
                else if(!m_player.m_robot)
                {
                    m_player.m_robot=true;
                    mcenter(ps,"Mode: Demo");
                }
                else
                {
                    m_tilt=false;
                    m_player.m_manual=(false);
                    m_player.m_robot=false;
                    mcenter(ps,"Mode: Auto hit");
                }
            }
            else if(i=='P')
            {
                int a=m_player.m_a-m_player.m_anim0;
                if(m_player.m_anim0==49)
                {
                    m_player.m_anim0=91;
                    mcenter(ps,"Player: Male");
                }
                else
                {
                    m_player.m_anim0=49;
                    mcenter(ps,"Player: Female");
                }
                m_player.m_a=m_player.m_anim0+a;
                preload();
            }
            else if(i=='S')
            {
                fadeOut(list);
                if(!ingame)
                {
                    redraw(0,0,m_width,m_height);
                    removeAll();
                    m_lib.deletePicture(0);
                    m_lib.deletePicture(1);
                }
                else removeAll();
                list.removeAllStar();
                m_state=STATE_VBALL;
                addCenter(m_v3d);
                add(m_scorevNear);
                add(m_scorevFar);
                m_player.state(Player.STATE_STILL);
                m_opponent.state(Player.STATE_STILL);
                sound("musicd");
                // finish preloading
                for(;m_preload<m_preload2 && isRunningP();) {}
                return;
            }
            render();
            waitMs(FRAMETIME);
        }
    }

    @Override
    public void setWidthHeight(int width,int height)
    {
        if(width!=m_width || height!=m_height)
        {
            m_width2=width;
            m_height2=height;
            if(m_width==0) super.setWidthHeight(width,height);
        }
    }

    void titleInit()
    {
        m_state=STATE_MENU;
        Vsprite sprite=new Vsprite();
        sprite.setImage(m_lib,0);
        add(sprite);
        sprite.setXyi((m_width-sprite.m_width)>>1,
            (m_height-sprite.m_height)>>1);
        for(int y=0;y<m_height;y+=64)
            for(int x=0;x<m_width;x+=64)
            {
                sprite=new Vsprite();
                sprite.setImage(m_lib,1);
                sprite.setXyi(x,y);
                addDeepest(sprite);

            }
    }

    void topInsert()
    {
        int score2=(m_scoreNear<<8)|m_scoreFar,
            level2=m_opponent.m_level;
        for(int iOuter=0;iOuter<TOPN;iOuter++)
        {
            int j=iOuter<<2,
                tmin=prefRead(PREFS_TOP+j),
                lmin=prefRead(PREFS_TOP+2+j);
            if(tmin==0 || level2>lmin || m_scoreNear>(tmin>>8) || (m_scoreNear==(tmin>>8) && (score2&255)<=(tmin&255)))
            {
                prefWrite(PREFS_TOP+j,score2);
                prefWrite(PREFS_TOP+2+j,level2);
                for(;++iOuter<TOPN;)   //shift the lower entries down
                {
                    j+=4;
                    int tnew=prefRead(PREFS_TOP+j),
                        lnew=prefRead(PREFS_TOP+2+j);
                    prefWrite(PREFS_TOP+j,tmin);
                    prefWrite(PREFS_TOP+2+j,lmin);
                    tmin=tnew;
                    lmin=lnew;
                }
            }
        }
    }

    void topShow()
    {
        m_display.ads(true);
        Vsprite   grid=new Vsprite();
        grid.setColor(MENUCOLORBG);
        grid.setWidthHeight(
            Vtext.getFontDefault().stringWidth("99\t99\tMedium"),0);
        grid.addCenterBs("Top "+TOPN+" Scores");
        StringBuffer s2=new StringBuffer();
        for(int i=0;i<TOPN;i++)
        {
            int i0=(i<<2),
                s=prefRead(PREFS_TOP+i0);
            if(s==0) grid.addBs("--\t--\t--");
            else
            {
                int l=prefRead(PREFS_TOP+2+i0);
                s2.setLength(0);
                s2.append(s>>8);
                s2.append('\t');
                s2.append(s&255);
                s2.append('\t');
                if(l==0) s2.append("Easy");
                else if(l==1) s2.append("Medium");
                else if(l==2) s2.append("Hard");
                grid.addBs(s2.toString());
            }
        }
        addCenter(grid);
        for(;isRunning();)
        {
            char i=keyGet();
            if(screenResize() || i=='\u0005' || i=='\u0006' || i=='\u0007' || i=='\n' || i=='5' || i==' ') break;
            render();
            waitMs(FRAMETIME);
        }
        grid.off();
        grid.removeAllStar();
    }

}
