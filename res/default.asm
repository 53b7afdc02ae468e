; Default BIOS of the player's console. Rebuild with:
; java -jar target/zero-day-exploit-1.0-jar-with-dependencies.jar --assemble res/default.asm res/default.bios
; Vector table at byte 128: vector 0 (abort) at byte 160, vector 1 (key press) at byte 256
MOV R12, #128
CPM #2
CLR
MOV R0, #10
MOV R1, #10
MOV R2, #192
TEXT R0, R1, R2
; the key handler's cursor starts at x 10
MVX R3, R0, #4
:LOOP:
B :LOOP:
$ 32 $
0X 00 00 00 A0 00 00 01 00 X0
$ 40 $
; abort: carry on after the refused instruction
BX R14, #2
$ 48 $
"Console ready: type to echo, Escape to halt."
$ 64 $
; key press: R1 holds the key code in bits 8-15 and the character in bits 0-7
LSR R6, R1, #8
CMP R6, #1
HLTEQ
AND R6, R1, #255
CMP R6, #0
BEQ :RETURN:
MOV R5, #1024
STRB R5, R6, #0
MOV R7, #0
STRB R5, R7, #1
MOV R4, #40
TEXT R3, R4, R5
ADD R3, R3, #10
:RETURN:
BX R14, #2
