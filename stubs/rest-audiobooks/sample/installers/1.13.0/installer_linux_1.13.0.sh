#!/bin/sh
echo "placeholder installer for Linux"
